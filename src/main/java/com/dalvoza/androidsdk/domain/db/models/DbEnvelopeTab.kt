/*
 * Room entity holding one row per tab of an envelope, tied to a DbEnvelope row through envelopeId
 * with cascade delete, so deleting an envelope deletes its tabs. Only documentId, recipientId,
 * envelopeId, type and tabIdUuid must be supplied; every other attribute defaults to null.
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
 * The parent envelope row must exist before a tab is inserted. A second row with the same
 * envelopeId, recipientId and tabIdUuid breaks the unique index, while the single-column indices
 * serve lookups by document, recipient or envelope.
 */
@Entity(
    tableName = "envelopeTab",
    foreignKeys = [
        ForeignKey(
            entity = DbEnvelope::class,
            parentColumns = ["envelopeId"],
            childColumns = ["envelopeId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["envelopeId", "recipientId", "tabIdUuid"], unique = true),
        Index(value = ["documentId"]),
        Index(value = ["recipientId"]),
        Index(value = ["envelopeId"])
    ]
)
/**
 * Leaving id at 0 lets Room assign the key on insert. dsStampType is stored in a column named
 * DSStampType rather than after the property.
 */
data class DbEnvelopeTab(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var documentId: String,
    var recipientId: String,
    var envelopeId: String,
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
    var value: String? = null,
    var locked: Boolean? = null,
    var validationPattern: String? = null,
    var validationMessage: String? = null,
    @ColumnInfo(name = "DSStampType")
    var dsStampType: DSStampType?= null,
    var maxLength: Int? = null,
    var scaleValue: Float? = null,
    var paymentsAvailable: Boolean? = null,
    var disableAutoSize: Boolean? = null,
    var font: String? = null,
    var fontColor: String? = null,
    var fontSize: String? = null,
    var anchorString: String?= null,
    var anchorUnits: String?= null,
    var anchorXOffset: Int?= null,
    var anchorYOffset: Int?= null,
    var anchorIgnoreIfNotPresent: Boolean?= null,
    var anchorCaseSensitive: Boolean?= null,
    var groupLabel: String?= null,
    var minimumRequired: Int?= null,
    var maximumAllowed: Int?= null,
    var groupRule: String?= null,
    var tabGroupLabel: String?= null,
    var tooltip: String?= null,
    var conditionalParentLabel: String?= null,
    var conditionalParentValue: String?= null,
) {
    companion object {
        /**
         * This string must match the tabIdUuid property's column name, so renaming that property
         * requires changing it too.
         */
        const val ENVELOPE_TAB_ID_FK_COLUMN_NAME = "tabIdUuid"
    }
}
