package com.dalvoza.androidsdk.domain.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * No column is a foreign key, so deleting a template leaves its rows; caching the template again
 * replaces them.
 */
@Entity(
    tableName = "templateTabListItem",
    indices = [
        Index(value = ["templateId", "tabIdUuid", "text"], unique = true),
        Index(value = ["templateId"]),
        Index(value = ["tabIdUuid"])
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
