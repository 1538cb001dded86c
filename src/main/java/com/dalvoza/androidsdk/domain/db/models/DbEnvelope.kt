/*
 * Defines the Room row for one envelope in the "envelope" table, keyed by envelopeId. Only
 * envelopeId, status and hasServerAssignedId lack defaults, so a row can be built from those three
 * alone, with every other field left null. The companion constants give column names as strings
 * for use in query text. Room can only store the Date fields through a registered type converter.
 */
package com.dalvoza.androidsdk.domain.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.SyncStatus
import java.util.Date

/**
 * Room stores existing databases under this table name, so renaming it changes the schema and
 * needs a migration.
 */
@Entity(
    tableName = "envelope"
)
/**
 * Timestamps are Date except lastModifiedDateTime, which is a String; non-null status and
 * hasServerAssignedId become NOT NULL columns.
 */
data class DbEnvelope(
    @PrimaryKey
    var envelopeId: String,
    var allowMarkup: Boolean? = null,
    var allowReassign: Boolean? = null,
    var allowViewHistory: Boolean? = null,
    var attachmentsUri: String? = null,
    var autoNavigation: Boolean? = null,
    var certificateUri: String? = null,
    var completedDateTime: Date? = null,
    var createdDateTime: Date? = null,
    var customFieldsUri: String? = null,
    var declinedDateTime: Date? = null,
    var deletedDateTime: Date? = null,
    var deliveredDateTime: Date? = null,
    var documentsCombinedUri: String? = null,
    var documentsUri: String? = null,
    var downloadStatus: DownloadStatus? = null,
    var emailBlurb: String? = null,
    var emailSubject: String? = null,
    var enableWetSign: Boolean? = null,
    var enforceSignerVisibility: Boolean? = null,
    var envelopeIdStamping: Boolean? = null,
    var envelopeUri: String? = null,
    var initialSentDateTime: Date? = null,
    var is21CFRPart11: Boolean? = null,
    var isSignatureProviderEnvelope: Boolean? = null,
    var lastModifiedDateTime: String? = null,
    var notificationUri: String? = null,
    var ownerName: String? = null,
    var purgeState: String? = null,
    var recipientsUri: String? = null,
    var senderEmail: String? = null,
    var senderName: String? = null,
    var senderUserId: String? = null,
    var sentDateTime: Date? = null,
    var signerCanSignOnMobile: Boolean? = null,
    var status: EnvelopeStatus,
    var statusChangedDateTime: Date? = null,
    var syncRetryCount: Int? = null,
    var syncStatus: SyncStatus? = null,
    var templatesUri: String? = null,
    var voidedDateTime: Date? = null,
    var voidedReason: String? = null,
    var hasServerAssignedId: Boolean,
    var transactionId: String? = null,
    var envelopeName: String? = null,
    var brandId: String? = null
) {
    companion object {
        const val ENVELOPE_ID_PK_COLUMN_NAME = "envelopeId"

        /**
         * Must match the syncStatus property name for the same reason.
         */
        const val ENVELOPE_SYNC_STATUS = "syncStatus"
    }
}
