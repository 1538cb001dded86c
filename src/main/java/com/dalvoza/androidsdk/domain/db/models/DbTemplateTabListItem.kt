package com.dalvoza.androidsdk.domain.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Only templateId is a foreign key and tabIdUuid is a plain column, so rows are removed with their
 * template, not with a tab.
 */
@Entity(
    tableName = "template_tab_list_item_table",
    foreignKeys = [
        ForeignKey(
            entity = DbTemplate::class,
            parentColumns = ["templateId"],
            childColumns = ["templateId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class DbTemplateTabListItem(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var templateId: String,
    var tabIdUuid: String,
    @ColumnInfo(name = TEMPLATE_TAB_LIST_TEXT)
    var text: String,
    var value: String,
    var selected: Boolean
) {
    companion object {
        const val TEMPLATE_TAB_LIST_TEXT = "text"
    }
}
