/*
 * Keeps custom field rows per template id: add a row, list a template's rows, or delete all of
 * them.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.TEMPLATE_CUSTOM_FIELDS_NAME
import com.dalvoza.androidsdk.domain.db.models.DbTemplateCustomFields
import io.reactivex.Single

@Dao
interface TemplateCustomFieldsDao {

    /**
     * With no conflict strategy Room applies ABORT, so a duplicate primary key throws rather than
     * overwriting the existing row.
     */
    @Insert
    fun insertCustomFields(customFields: DbTemplateCustomFields)

    /**
     * Emits an empty list when the template has no stored fields.
     */
    @Query("SELECT * FROM $TEMPLATE_CUSTOM_FIELDS_NAME WHERE templateId = :templateId")
    fun getTemplateCustomFields(templateId: String): Single<List<DbTemplateCustomFields>>

    @Query("DELETE FROM $TEMPLATE_CUSTOM_FIELDS_NAME WHERE templateId = :templateId")
    fun deleteTemplateCustomFields(templateId: String)
}
