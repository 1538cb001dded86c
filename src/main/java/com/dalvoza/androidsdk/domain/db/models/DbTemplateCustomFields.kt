/*
 * Defines the Room table holding the custom fields of a cached template, one row per field, each
 * tied to its DbTemplate row through templateId.
 */
package com.dalvoza.androidsdk.domain.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dalvoza.androidsdk.domain.util.CustomFieldType

/**
 * Rows are deleted with their parent template. A fieldId is unique within its template, and may
 * appear in several rows under different templates.
 */
@Entity(
    tableName = "templateCustomFields",
    foreignKeys = [
        ForeignKey(
            entity = DbTemplate::class,
            parentColumns = ["templateId"],
            childColumns = ["templateId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["templateId", "fieldId"], unique = true)
    ]
)
/**
 * Room assigns id on insert while it stays 0; a row repeating an existing templateId and fieldId
 * pair breaks the unique index.
 */
data class DbTemplateCustomFields(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var templateId: String,
    var type: CustomFieldType,
    @ColumnInfo(name = TEMPLATE_CUSTOM_FIELD_ID)
    var fieldId: Long,
    var name: String,
    var show: Boolean? = null,
    var required: Boolean? = null,
    var value: String,
    var configurationType: String? = null,
    var listItems: ArrayList<String>? = null
) {
    companion object {
        const val TEMPLATE_CUSTOM_FIELD_ID_PK_COLUMN_NAME = "id"
        /**
         * This equals the property name, so the column stays fieldId; changing this constant
         * renames the column in the schema.
         */
        const val TEMPLATE_CUSTOM_FIELD_ID = "fieldId"
    }
}
