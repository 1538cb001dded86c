/*
 * Keeps the recipients of each template keyed by templateId. Inserts overwrite rows with the same
 * primary key, reads list a template's recipients, and the delete removes all of them at once.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.TEMPLATE_RECIPIENT_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbTemplateRecipient
import io.reactivex.Single

@Dao
interface TemplateRecipientDao {

    @Insert(onConflict = REPLACE)
    fun insertRecipient(recipient: DbTemplateRecipient)

    /**
     * Emits an empty list when none are stored.
     */
    @Query("SELECT * FROM $TEMPLATE_RECIPIENT_TABLE_NAME WHERE templateId = :templateId")
    fun getTemplateRecipients(templateId: String): Single<List<DbTemplateRecipient>>

    @Query("DELETE FROM $TEMPLATE_RECIPIENT_TABLE_NAME WHERE templateId = :templateId")
    fun deleteTemplateRecipients(templateId: String)
}
