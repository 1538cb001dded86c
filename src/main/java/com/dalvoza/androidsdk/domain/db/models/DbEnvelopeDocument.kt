/*
 * Room entity for one document attached to an envelope, holding its name, MIME type, size, page
 * count, order and uri.
 */
package com.dalvoza.androidsdk.domain.db.models

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Documents are deleted together with their envelope by cascade. The unique index keeps each
 * documentId distinct within one envelope, and the envelopeId index serves lookups by envelope
 * alone.
 */
@Entity(
    tableName = "envelopeDocument",
    foreignKeys = [
        ForeignKey(
            entity = DbEnvelope::class,
            parentColumns = ["envelopeId"],
            childColumns = ["envelopeId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["envelopeId", "documentId"], unique = true),
        Index(value = ["id"]),
        Index(value = ["envelopeId"])
    ]
)
data class DbEnvelopeDocument(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var envelopeId: String,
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
        private const val ENVELOPE_DOCUMENT_ID_COLUMN_NAME = "id"
        /**
         * Names the documentId column only; the one declared foreign key is envelopeId.
         */
        const val ENVELOPE_DOCUMENT_ID_FK_COLUMN_NAME = "documentId"
    }
}
