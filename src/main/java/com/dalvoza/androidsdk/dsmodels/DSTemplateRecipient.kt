package com.dalvoza.androidsdk.dsmodels

import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus

/**
 * Model class to represent the recipient in a DocuSign template
 *
 * @param recipientId Unique identifier of the recipient
 * @param email Email address of the recipient
 * @param signerName Name of the recipient signer
 * @param hostName Name of the recipient host
 * @param hostEmail Email address of the recipient host
 * @param roleName The role this recipient plays in the transaction
 * @param type The [DSRecipientType] of the recipient
 * @param routingOrder The routing order of the recipient
 * @param status The current status of the recipient
 * @param tabs Details of the tabs the recipient has on the template
 * @param emailBody This is used to add a specific email message just for this recipient.
 * @param emailSubject This is used to add a specific email subject line for this recipient.
 * @param emailSupportedLanguage The language used in the recipient's email
 *
 */
data class DSTemplateRecipient(
    override var recipientId: String,
    override var email: String? = null,
    override var signerName: String? = null,
    override var hostName: String? = null,
    override var hostEmail: String? = null,
    override var roleName: String? = null,
    override var type: DSRecipientType,
    override var routingOrder: Int? = 1,
    override var status: RecipientStatus? = null,
    override var tabs: List<DSTab>? = null,
    override var emailBody: String? = null,
    override var emailSubject: String? = null,
    override var emailSupportedLanguage: String? = null
) : DSRecipient() {
    /**
     * These overrides sit outside the constructor, so the data class's equals, hashCode, toString
     * and copy ignore them. Two recipients that differ only here compare equal, and copy leaves
     * these fields at null.
     */
    override var signingGroupId: String? = null
    override var signingGroupName: String? = null
    override var recipientSignatureProviders: List<String>? = null
    override var ipsType: IpsType? = null
    override var userId: String? = null
    /**
     * Left nullable, so an unset value stays distinct from an explicit false.
     */
    override var canSignOffline: Boolean? = null
    override var signInEachLocation: Boolean? = null
}
