package com.dalvoza.androidsdk.domain.db.models

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import android.graphics.Bitmap
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus
import java.util.Date

/**
 * Deleting an envelope row cascades to its recipient rows. The unique index allows a given
 * recipientId only once per envelope, so inserting a duplicate pair breaks that constraint. The
 * plain envelopeId index speeds lookups of all recipients of one envelope.
 */
@Entity(
    tableName = "envelopeRecipient",
    foreignKeys = [
        ForeignKey(
            entity = DbEnvelope::class,
            parentColumns = ["envelopeId"],
            childColumns = ["envelopeId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["envelopeId", "recipientId"], unique = true),
        Index(value = ["envelopeId"])
    ]
)
/**
 * An id of 0 marks a row not yet inserted, so Room assigns the key on insert. Only envelopeId,
 * recipientId, routingOrder and type have no default and must be given. The columns of the
 * embedded notaryHost sit flat in this table.
 */
data class DbEnvelopeRecipient(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    var envelopeId: String,

    var recipientId: String,

    var clientUserId: String? = null,
    var creationReason: String? = null,
    var declinedDateTime: Date? = null,
    var declinedReason: String? = null,
    var deliveredDateTime: Date? = null,
    var hostEmail: String? = null,
    var email: String? = null,
    var hostName: String? = null,
    var name: String? = null,
    var userId: String? = null,
    var recipientIdGuid: String? = null,
    var routingOrder: Int,
    var sentDateTime: Date? = null,
    var signedDateTime: Date? = null,
    var status: RecipientStatus? = null,
    var autoNavigation: Boolean? = null,
    var type: DSRecipientType,
    var ipsType: IpsType? = null,
    var signingGroupId: String? = null,
    var signingGroupName: String? = null,
    var signatureImage: Bitmap? = null,
    var initialImage: Bitmap? = null,
    var canSignOffline: Boolean? = null,
    var deliveryMethod: String? = null,
    var accountESignId: String? = null,
    var offlineSigningHash: String? = null,
    var signWithPhotoImage: Bitmap? = null,
    var signedOffline: Boolean? = null,
    var mustAgreeToSign: Boolean? = null,
    var requireIdLookup: Boolean? = null,
    var note: String? = null,
    var totalTabCount: Int? = null,
    var recipientCount: Int? = null,
    @Embedded
    var notaryHost: NotaryHost? = null,

    var gpsLatitude: Double? = null,

    var gpsLongitude: Double? = null,

    var deviceModel: String? = null,

    var deviceName: String? = null,

    var roleName: String? = null,

    var recipientSignatureProvider: String? = null,

    var emailBody: String? = null,
    var emailSubject: String? = null,
    var emailSupportedLanguage: String? = null,

    var eSignAgreement: String? = null,
    var signInEachLocation: Boolean? = null
) {
    companion object {
        // primary key
        private const val ENVELOPE_RECIPIENT_ID_PK_COLUMN_NAME = "id"

        /**
         * Holds the name of the recipientId column, for use in query strings.
         */
        const val ENVELOPE_RECIPIENT_ID_FK_COLUMN_NAME = "recipientId"
    }
}
