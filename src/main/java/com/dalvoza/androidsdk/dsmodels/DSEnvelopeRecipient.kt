package com.dalvoza.androidsdk.dsmodels

import android.graphics.Bitmap
import android.text.TextUtils
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus
import java.util.Date
import java.util.UUID

/**
 * DSEnvelopeRecipient class is used to create Recipients to be added to the [DSEnvelopeDefinition]
 * object that describes the details of the envelope to be created. A DSRecipient has a type and
 * a routing order.
 *
 * @property recipientId recipient Id for the recipient.
 * @property signerName Full legal name of the signer.
 * @property email Email Id of the signer recipient.
 * @property hostName Full legal name of the agent or editor recipient.
 * @property hostEmail	 Email Id of the agent or editor recipient.
 * @property type    Recipient type of the recipient
 * @property routingOrder Routing order of the recipient.
 * @property status Getter and setter for status
 * @property roleName Role name associated with the recipient.
 * @property tabs The Tabs Object associated with the recipient.
 * @property emailBody Email body
 * @property emailSubject Email subject
 * @property emailSupportedLanguage Email supported language
 */
class DSEnvelopeRecipient(recipientId:String,
                          signerName:String? = null,
                          email:String? = null,
                          hostName:String? = null,
                          hostEmail:String? = null,
                          type:DSRecipientType,
                          routingOrder:Int? = 1,
                          status:RecipientStatus? = null,
                          roleName:String? = null,
                          tabs:List<DSTab>? = null,
                          emailBody: String? = null,
                          emailSubject: String? = null,
                          emailSupportedLanguage: String? = null
): DSRecipient(){

    /**
     * The unique Id of the recipient. It is used by tab(s)
     */
    override var recipientId:String = recipientId

    /**
     * Full legal name of the signer.
     */
    override var signerName: String? = signerName

    /**
     * Email Id of the signer recipient.
     */
    override var email: String? = email

    /**
     * Full legal name of the agent or editor recipient.
     */
    override var hostName:String? = hostName
    /**
     * Email Id of the agent or editor recipient.
     */
    override var hostEmail: String? = hostEmail


    /**
     * Recipient type of the recipient
     */
    override var type: DSRecipientType = type

    /**
     * Routing order of the recipient.
     */
    override var routingOrder:Int? = routingOrder


    /**
     * Status of the Recipient
     */
    override var status :RecipientStatus? = status

    /**
     * Role name associated with the recipient.
     */
    override var roleName:String? = roleName

    /**
     * The Tabs Object associated with the recipient.
     */
    override var tabs : List<DSTab>? = tabs

    /**
     *  Email body
     */
    override var emailBody: String? = emailBody


    /**
     *  Email subject
     */
    override var emailSubject: String? = emailSubject

    /**
     * Email supported language
     */
    override var emailSupportedLanguage: String? = emailSupportedLanguage

    var clientUserId: String? = null

    var signedDate: Date? = null

    var signedOffline: Boolean? = null

    var deliveryMethod: String? = null

    var offlineAttributes: DSOfflineAttributes? = null

    var recipientIdGuid: String? = null

    override var signingGroupId: String? = null

    override var signingGroupName: String? = null

    override var recipientSignatureProviders: List<String>? = null

    override var ipsType: IpsType? = null

    override var userId: String? = null

    override var canSignOffline: Boolean? = null

    override var signInEachLocation: Boolean? = null

    var note: String? = null

    /**
     * Account ESign Id of the recipient.
     */
    var accountEsignId: String? = null

    var mustAgreeToEsign: Boolean? = null

    var eSignAgreement: String? = null

    var signWithPhotoImage: Bitmap? = null

    /**
     * Builds a recipient whose status is always SENT, with defaults of type SIGNER, routing order
     * 1 and a random UUID recipientId. Every setter returns this same builder for chaining.
     */
    class Builder {
        private var signerName: String? = null
        private var hostName: String? = null
        /**
         * A fresh UUID for each builder. Tabs must carry the final recipientId when build runs,
         * and this field has no getter, so a caller adding tabs normally sets recipientId
         * explicitly.
         */
        private var recipientId: String = UUID.randomUUID().toString()
        private var signerEmail: String? = null
        private var hostEmail: String? = null
        private var type: DSRecipientType = DSRecipientType.SIGNER
        private var routingOrder: Int = 1
        private var roleName: String? = null
        /**
         * Starts empty rather than null, so the null-or-empty checks in build act as emptiness
         * checks.
         */
        private var tabs: MutableList<DSTab>? = mutableListOf<DSTab>()
        /**
         * Read on each setter call and in build. Turning it off skips the checks made from then
         * on, but the tab recipientId check in build runs either way.
         */
        var validate = true

        fun signerName(signerName: String): Builder {
            this.signerName = signerName
            return this
        }

        fun hostName(hostName: String): Builder {
            this.hostName = hostName
            return this
        }

        fun roleName(roleName: String): Builder {
            this.roleName = roleName
            return this
        }

        fun recipientId(recipientId: String): Builder {
            // Rejects only an empty string. Any non-empty text is accepted, numeric or not.
            if (validate && TextUtils.isEmpty(recipientId)) throw DSEnvelopeException("19", "recipientId must be an integer > 1")
            this.recipientId = recipientId
            return this
        }

        fun signerEmail(signerEmail: String): Builder {
            if (validate && !DSMUtils.isEmailValid(signerEmail)) throw DSEnvelopeException("19", "signerEmail must be an valid email address")
            this.signerEmail = signerEmail
            return this
        }

        fun hostEmail(hostEmail: String): Builder {
            if (validate && !DSMUtils.isEmailValid(hostEmail)) throw DSEnvelopeException("19", "hostEmail must be an valid email address")
            this.hostEmail = hostEmail
            return this
        }

        /**
         * Only SIGNER, IN_PERSON_SIGNER and CARBON_COPY pass. build checks again, which catches a
         * type set while validate was off.
         */
        fun type(type: DSRecipientType): Builder {
            if (validate && !listOf(
                            DSRecipientType.SIGNER,
                            DSRecipientType.IN_PERSON_SIGNER,
                            DSRecipientType.CARBON_COPY
                    ).contains(type)) throw DSEnvelopeException("19", "$type is unsupported")
            this.type = type
            return this
        }

        fun routingOrder(routingOrder: Int): Builder {
            // Zero and negative values are rejected, so 1 is the lowest accepted order.
            if (validate && routingOrder < 1) throw DSEnvelopeException("19", "recipientId must be an integer > 1")
            this.routingOrder = routingOrder
            return this
        }

        /**
         * Appends, so repeated tab or tabs calls accumulate and keep duplicates.
         */
        fun tab(tab: DSTab): Builder {
            this.tabs(listOf(tab))
            return this
        }

        fun tabs(tabs: List<DSTab>): Builder {
            this.tabs?.addAll(tabs)
            return this
        }

        fun build(): DSEnvelopeRecipient {
            // When validating, a signerName is required for every type, CARBON_COPY included.
            if (validate && signerName.isNullOrEmpty()) throw DSEnvelopeException("19", "signerName must be provided")
            if (validate && !listOf(DSRecipientType.SIGNER, DSRecipientType.IN_PERSON_SIGNER, DSRecipientType.CARBON_COPY).contains(type)) throw DSEnvelopeException("19", "$type is unsupported")
            // When validating, SIGNER and IN_PERSON_SIGNER need at least one tab. CARBON_COPY must
            // have none, which is checked after the loop below.
            if (validate && tabs.isNullOrEmpty() && listOf(DSRecipientType.SIGNER, DSRecipientType.IN_PERSON_SIGNER).contains(type)) throw DSEnvelopeException("19", "At least one Tab is needed for each non carbon copy recipient.")
            // Every tab must belong to this recipient, whether or not validation is on
            var i = 0
            // Compares against the recipientId in effect at build time, so recipientId and tab
            // calls may come in any order. A mismatch is reported before the carbon-copy no-tabs
            // error.
            while (i < tabs?.size ?: 0) {
                if (tabs?.get(i)?.recipientId != recipientId) throw DSEnvelopeException("19", "Tab recipientId must match recipient's Id")
                i++
            }
            if (validate && !tabs.isNullOrEmpty() && listOf(DSRecipientType.CARBON_COPY).contains(type)) throw DSEnvelopeException("19", "No Tabs are allowed for recipient of type Carbon Copy.")
            // Fields not covered by the builder, such as clientUserId or signedDate, stay null on
            // the result and can be set afterwards.
            return DSEnvelopeRecipient(
                    recipientId = recipientId,
                    signerName = signerName,
                    email = signerEmail,
                    hostName = hostName,
                    hostEmail = hostEmail,
                    type = type,
                    routingOrder = routingOrder,
                    status = RecipientStatus.SENT,
                    roleName = roleName,
                    tabs = tabs)
        }
    }

    fun isTypeNotSet(): Boolean {
      return type == null
    }
}
