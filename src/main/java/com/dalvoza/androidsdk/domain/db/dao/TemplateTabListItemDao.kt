/*
 * Stores list items attached to template tabs, inserting with replace-on-conflict and reading them
 * back by tab id.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.TEMPLATE_TAB_LIST_ITEM_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbTemplateTabListItem
import io.reactivex.Single

@Dao
interface TemplateTabListItemDao {

    @Insert(onConflict = REPLACE)
    fun insertTabListItem(tabListItem: DbTemplateTabListItem)

    /**
     * Filters on tabIdUuid alone, with no template id, so every row carrying that tab id is
     * returned; the list is empty if none match.
     */
    @Query("SELECT * FROM $TEMPLATE_TAB_LIST_ITEM_TABLE_NAME WHERE tabIdUuid = :templateTabId")
    fun getTabListItems(templateTabId: String): Single<List<DbTemplateTabListItem>>

}
