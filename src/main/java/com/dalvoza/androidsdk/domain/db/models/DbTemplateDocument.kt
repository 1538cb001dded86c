package com.dalvoza.androidsdk.domain.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a template removes its document rows. documentId has no unique constraint, so one
 * documentId can repeat across templates.
 */
@Entity(
    tableName = "template_document_table",
    foreignKeys = [ForeignKey(
        entity = DbTemplate::class,
        parentColumns = ["templateId"],
        childColumns = ["templateId"],
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * Leaving id at 0 makes Room generate the key on insert.
 */
data class DbTemplateDocument(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = TEMPLATE_DOCUMENT_ID_PK_COLUMN_NAME)
    val id: Int = 0,
    var templateId: String,
    @ColumnInfo(name = TEMPLATE_DOCUMENT_ID_FK_COLUMN_NAME)
    var documentId: String,
    var authoritativeCopy: String?,
    var docMimeType: String?,
    var name: String,
    var order: Int?,
    var pages: Int?,
    var signerMustAcknowledge: String?,
    var size: Long,
    var uri: String
) {
    companion object {
        private const val TEMPLATE_DOCUMENT_ID_PK_COLUMN_NAME = "id"
        const val TEMPLATE_DOCUMENT_ID_FK_COLUMN_NAME = "documentId"
    }
}
