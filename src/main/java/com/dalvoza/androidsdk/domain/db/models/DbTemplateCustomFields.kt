package com.dalvoza.androidsdk.domain.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dalvoza.androidsdk.domain.util.CustomFieldType

/**
 * Rows are deleted with their parent template. The fieldId index is non-unique, so one fieldId may
 * appear in several rows, for example under different templates.
 */
@Entity(
    tableName = "template_custom_fields_table",
    foreignKeys = [
        ForeignKey(
            entity = DbTemplate::class,
            parentColumns = ["templateId"],
            childColumns = ["templateId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["fieldId"], name = "uq_fieldId", unique = false)]
)
/**
 * An id of 0 lets Room assign the next row id on insert.
 */
data class DbTemplateCustomFields(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = TEMPLATE_CUSTOM_FIELD_ID_PK_COLUMN_NAME)
    val id: Int = 0,
    var templateId: String,
    var type: CustomFieldType,
    @ColumnInfo(name = TEMPLATE_CUSTOM_FIELD_ID)
    var fieldId: Long,
    var name: String,
    var show: Boolean?,
    var required: Boolean?,
    var value: String,
    var configurationType: String?,
    var listItems: ArrayList<String>?
) {
    companion object {
        const val TEMPLATE_CUSTOM_FIELD_ID_PK_COLUMN_NAME = "id"
        const val TEMPLATE_CUSTOM_FIELD_ID = "fieldId"
    }
}
