/*
 * Room entity that stores one tab of a template as a row in the templateTab table, tied to its
 * parent DbTemplate row through templateId. Most fields are nullable and default to null, so a row
 * needs only the document, recipient, template, tab type and tab id.
 */
package com.dalvoza.androidsdk.domain.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dalvoza.androidsdk.dsmodels.DSStampType
import com.dalvoza.androidsdk.dsmodels.DSTabType

/**
 * Deleting a template deletes its tabs through the cascade. The unique index rejects a second row
 * with the same tab id for the same recipient in the same template.
 */
@Entity(
    tableName = "templateTab",
    foreignKeys = [
        ForeignKey(
            entity = DbTemplate::class,
            parentColumns = ["templateId"],
            childColumns = ["templateId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["templateId", "recipientId", "tabIdUuid"], unique = true),
        Index(value = ["documentId"]),
        Index(value = ["recipientId"]),
        Index(value = ["templateId"])
    ]
)
/**
 * An id of 0 lets Room assign the key on insert. The dsStampType field is stored under the column
 * name DSStampType, not under its property name.
 */
data class DbTemplateTab(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var documentId: String,
    var recipientId: String,
    var templateId: String,
    var xPosition: Int? = null,
    var yPosition: Int? = null,
    var height: Float? = null,
    var width: Float? = null,
    var type: DSTabType,
    var tabIdUuid: String,
    var tabLabel: String? = null,
    var pageNumber: Int? = null,
    var name: String? = null,
    var optional: Boolean? = null,
    var groupName: String? = null,
    var locked: Boolean? = null,
    var validationPattern: String? = null,
    var validationMessage: String? = null,
    var value: String? = null,
    @ColumnInfo(name = "DSStampType")
    var dsStampType: DSStampType? = null,
    var maxLength: Int? = null,
    var scaleValue: Float? = null,
    var disableAutoSize: Boolean? = null,
    var font: String? = null,
    var fontColor: String? = null,
    var fontSize: String? = null,
    var anchorString: String?  = null,
    var anchorUnits: String?  = null,
    var anchorXOffset: Int? = null,
    var anchorYOffset: Int? = null,
    var anchorIgnoreIfNotPresent: Boolean? = null,
    var anchorCaseSensitive: Boolean? = null,
    var groupLabel: String? = null,
    var minimumRequired: Int? = null,
    var maximumAllowed: Int? = null,
    var groupRule: String? = null,
    var tabGroupLabel: String? = null,
    var tooltip: String? = null,
    var conditionalParentLabel: String? = null,
    var conditionalParentValue: String? = null
) {
    companion object {
        /**
         * This value equals the tabIdUuid column name, which is part of the unique index.
         */
        const val TEMPLATE_TAB_ID_FK_COLUMN_NAME = "tabIdUuid"
    }
}
