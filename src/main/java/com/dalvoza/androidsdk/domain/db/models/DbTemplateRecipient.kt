package com.dalvoza.androidsdk.domain.db.models

import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus

/**
 * As a data class, equality and hashing cover every constructor property including id, so rows
 * with the same template and recipient but different ids are unequal. id is 0 unless given.
 */
data class DbTemplateRecipient(
    val id: Int = 0,

    var templateId: String,

    var recipientId: String,

    var clientUserId: String?,
    var hostEmail: String?,
    var email: String?,
    var hostName: String?,
    var name: String?,
    var userId: String?,
    var recipientIdGuid: String?,
    var roleName: String?,
    var routingOrder: Int?,
    var status: RecipientStatus?,
    var autoNavigation: Boolean?,
    var type: DSRecipientType,
    var ipsType: IpsType?,
    var signingGroupId: String?,
    var signingGroupName: String?,
    var deliveryMethod: String?,
    var accountESignId: String?,
    var requireIdLookup: Boolean?,
    var note: String?,
    var totalTabCount: Int?,
    var recipientCount: Int?,
    var defaultRecipient: Boolean?,
    var templateLocked: Boolean?,
    var templateRequired: Boolean?,
    var agentCanEditEmail: Boolean?,
    var agentCanEditName: Boolean?,
    var emailBody: String?,
    var emailSubject: String?,
    var emailSupportedLanguage: String?,
    var signInEachLocation: Boolean?
) {
    companion object {
        /**
         * These strings equal the property names recipientId and id, so renaming either property
         * needs the matching constant changed too.
         */
        const val TEMPLATE_RECIPIENT_ID_FK_COLUMN_NAME = "recipientId"
        private const val TEMPLATE_RECIPIENT_ID_PK_COLUMN_NAME = "id"
    }
}
