package com.dalvoza.androidsdk.dsmodels

import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus

/**
 * Holds the recipient information used in envelopes.
 */
abstract class DSRecipient {
    /**
     * These are compile-time constants inlined into callers, so changing a value needs dependents
     * recompiled.
     */
    companion object {
        const val OFFLINE_DELIVERY_METHOD = "offline"
        const val SBS_DS_ELECTRONIC_PEN = "universalSignaturepen_imageonly"
    }

    /**
     * All properties are abstract and nullable, so subclasses supply the storage and callers must
     * handle null until a value is set.
     */
    abstract var tabs: List<DSTab>?  // The list of tabs that should be accounted for.
    abstract var hostEmail: String?
    abstract var hostName: String?
    abstract var signerName: String?  // The name of the recipient that the email is being sent to.
    abstract var email: String?  // The email which will receive communication regarding the envelope.
    abstract var recipientId: String
    abstract var signInEachLocation: Boolean? // Recipient has to e-sign in each tab location
    abstract var routingOrder: Int?  // defines in which order user gets the document for signing
    abstract var emailSubject: String? // email subject
    abstract var emailBody: String? // email body
    abstract var type: DSRecipientType // RECIPIENT type
    abstract var roleName: String? // role name
    abstract var status: RecipientStatus? // recipient status
    abstract var ipsType: IpsType?
    abstract var recipientSignatureProviders: List<String>?
    abstract var emailSupportedLanguage: String?
    abstract var signingGroupId: String?
    abstract var signingGroupName: String?
    abstract var canSignOffline: Boolean?
    abstract var userId: String?
}
