/*
 * Defines the Room table holding the documents of a cached template, one row per document, keyed
 * by a generated id and linked to DbTemplate through templateId.
 */
package com.dalvoza.androidsdk.domain.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a template removes its document rows. A documentId is unique within its template, and
 * can repeat across templates.
 */
@Entity(
    tableName = "templateDocument",
    foreignKeys = [
        ForeignKey(
            entity = DbTemplate::class,
            parentColumns = ["templateId"],
            childColumns = ["templateId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["templateId", "documentId"], unique = true),
        Index(value = ["id"]),
        Index(value = ["templateId"])
    ]
)
/**
 * Because of the foreign key, a row whose templateId has no DbTemplate row cannot be inserted; id
 * is filled in by Room while it is 0.
 */
data class DbTemplateDocument(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var templateId: String,
    @ColumnInfo(name = TEMPLATE_DOCUMENT_ID_FK_COLUMN_NAME)
    var documentId: String,
    var authoritativeCopy: String? = null,
    var docMimeType: String? = null,
    var name: String,
    var order: Int? = null,
    var pages: Int? = null,
    var signerMustAcknowledge: String? = null,
    var size: Long,
    var uri: String
) {
    companion object {
        private const val TEMPLATE_DOCUMENT_ID_PK_COLUMN_NAME = "id"
        const val TEMPLATE_DOCUMENT_ID_FK_COLUMN_NAME = "documentId"
    }
}
