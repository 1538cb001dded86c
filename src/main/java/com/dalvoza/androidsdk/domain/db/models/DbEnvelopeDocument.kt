package com.dalvoza.androidsdk.domain.db.models

data class DbEnvelopeDocument(
    val id: Int = 0,
    var envelopeId: String,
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
        private const val ENVELOPE_DOCUMENT_ID_COLUMN_NAME = "id"
        /**
         * Must match the documentId property name. Text queries use this string, not the property.
         */
        const val ENVELOPE_DOCUMENT_ID_FK_COLUMN_NAME = "documentId"
    }
}
