/*
 * Stores template tabs scoped by template id and optionally by recipient id. Tabs are read per
 * recipient or per template, and removed per recipient.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.TEMPLATE_TAB_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbTemplateTab
import io.reactivex.Single

@Dao
interface TemplateTabDao {

    @Insert(onConflict = REPLACE)
    fun insertTab(tab: DbTemplateTab)

    /**
     * Both ids must match, so tabs of the same recipient id under another template are excluded.
     */
    @Query("SELECT * FROM $TEMPLATE_TAB_TABLE_NAME WHERE recipientId = :recipientId AND templateId = :templateId")
    fun getRecipientTabs(
        recipientId: String,
        templateId: String
    ): Single<List<DbTemplateTab>>

    @Query("SELECT * FROM $TEMPLATE_TAB_TABLE_NAME WHERE templateId = :templateId")
    fun getAllTabs(templateId: String): Single<List<DbTemplateTab>>

    /**
     * Parameters are bound by name, but the declared order is templateId then recipientId, the
     * reverse of getRecipientTabs, so callers must pass them in this order. Only this recipient's
     * tabs are removed.
     */
    @Query("DELETE FROM $TEMPLATE_TAB_TABLE_NAME WHERE recipientId = :recipientId AND templateId = :templateId")
    fun deleteTemplateRecipientTabs(templateId: String, recipientId: String)


}
