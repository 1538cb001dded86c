/*
 * Holds list items belonging to envelope tabs, looked up and removed by the pair of envelope id
 * and the tab id stored in tabIdUuid.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.ENVELOPE_TAB_LIST_ITEM_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeTabListItem
import io.reactivex.Single

@Dao
interface EnvelopeTabListItemDao {
    @Insert(onConflict = REPLACE)
    fun insertTabListItem(tabListItem: DbEnvelopeTabListItem)

    /**
     * Room binds parameters by name, so their order in the query is irrelevant, but callers pass
     * envelopeId first and the tab id second.
     */
    @Query("SELECT * FROM $ENVELOPE_TAB_LIST_ITEM_TABLE_NAME WHERE tabIdUuid = :envelopeTabId AND envelopeId = :envelopeId")
    fun getTabListItems(
        envelopeId: String,
        envelopeTabId: String
    ): Single<List<DbEnvelopeTabListItem>>

    /**
     * Clears items for one tab of one envelope only.
     */
    @Query("DELETE FROM $ENVELOPE_TAB_LIST_ITEM_TABLE_NAME WHERE tabIdUuid = :envelopeTabId AND envelopeId = :envelopeId ")
    fun deleteTabListItems(envelopeId: String, envelopeTabId: String)

}
