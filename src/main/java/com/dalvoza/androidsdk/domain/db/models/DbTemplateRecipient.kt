/*
 * Room entity that stores one recipient of a template as a row in the "templateRecipient" table,
 * tied to its parent DbTemplate through templateId. Deleting a template also deletes all its
 * recipient rows. The unique index on (templateId, recipientId) lets a recipientId appear at most
 * once per template.
 */
package com.dalvoza.androidsdk.domain.db.models

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus

/**
 * With foreign keys enforced, inserting a row fails unless a DbTemplate with the same templateId
 * already exists.
 */
@Entity(
    tableName = "templateRecipient",
    foreignKeys = [
        ForeignKey(
            entity = DbTemplate::class,
            parentColumns = ["templateId"],
            childColumns = ["templateId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["templateId", "recipientId"], unique = true),
        Index(value = ["templateId"])
    ]
)
/**
 * Leaving id at 0 lets SQLite assign a new key on insert. Every field except templateId,
 * recipientId and type may stay null.
 */
data class DbTemplateRecipient(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    var templateId: String,

    var recipientId: String,

    var clientUserId: String? = null,
    var hostEmail: String? = null,
    var email: String? = null,
    var hostName: String? = null,
    var name: String? = null,
    var userId: String? = null,
    var recipientIdGuid: String? = null,
    var roleName: String? = null,
    var routingOrder: Int? = null,
    var status: RecipientStatus? = null,
    var autoNavigation: Boolean? = null,
    var type: DSRecipientType,
    var ipsType: IpsType? = null,
    var signingGroupId: String? = null,
    var signingGroupName: String? = null,
    var deliveryMethod: String? = null,
    var accountESignId: String? = null,
    var requireIdLookup: Boolean? = null,
    var note: String? = null,
    var totalTabCount: Int? = null,
    var recipientCount: Int? = null,
    var defaultRecipient: Boolean? = null,
    var templateLocked: Boolean? = null,
    var templateRequired: Boolean? = null,
    var agentCanEditEmail: Boolean? = null,
    var agentCanEditName: Boolean? = null,
    var emailBody: String? = null,
    var emailSubject: String? = null,
    var emailSupportedLanguage: String? = null,
    var signInEachLocation: Boolean? = null
) {
    companion object {
        /**
         * This value must match the recipientId property name, because Room takes column names
         * from property names.
         */
        const val TEMPLATE_RECIPIENT_ID_FK_COLUMN_NAME = "recipientId"
        private const val TEMPLATE_RECIPIENT_ID_PK_COLUMN_NAME = "id"
    }
}
