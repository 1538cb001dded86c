package com.dalvoza.androidsdk.domain.util

import android.graphics.Bitmap
import android.location.Location
import android.os.Build

import com.dalvoza.androidsdk.core.telemetry.models.SignerType
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSOfflineAttributes
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSStampType
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.RecipientSignatureProvider

import java.util.ArrayList
import java.util.EnumMap
import java.util.UUID

/**
 * Contains utility methods related to a [DSRecipient].
 */
@Generated
internal object RecipientUtils {

    private val TAG: String = RecipientUtils::class.java.simpleName

    /**
     * Outlines if the user is an active [DSRecipientType.SIGNER]
     * on the given envelope.
     *
     * @param recipient an envelope recipient
     * @param user signed in user
     * @param isTemplate Whether [DSRecipient] is from a template.
     *
     * @return true if the user is an active signer, else false.
     */
    fun isUserActiveSigner(
        recipient: DSRecipient,
        user: DSUser,
        isTemplate: Boolean = false,
        isOfflineSigning: Boolean = true,
    ): Boolean {
        if ((
                recipient.status == RecipientStatus.SENT ||
                    recipient.status == RecipientStatus.DELIVERED ||
                    recipient.status == RecipientStatus.CREATED ||
                    (isTemplate && recipient.status == null)
                ) &&
            recipient.let {
                when (it.type) {
                    DSRecipientType.IN_PERSON_SIGNER ->
                        it.hostEmail.equals(user.email, ignoreCase = true)
                    DSRecipientType.SIGNER ->
                        it.email.equals(user.email, ignoreCase = true)
                    else -> false
                }
            }
        ) {
            return true
        }

        return false
    }

    /**
     * Outlines if [DSRecipient] has any [DSTab] of [DSTabType.TEXT],
     * that is locked, a required field and read only.
     *
     * @return true if there are required text tabs available, else false.
     */
    fun areRequiredAndReadOnlyEmptyTextTabsAvailable(recipient: DSRecipient): Boolean {
        return recipient.tabs?.any {
            isTabRequiredAndReadOnlyEmptyTextTab(it)
        } ?: false
    }

    /**
     * Outlines if [DSTab] is [DSTabType.TEXT], locked,
     * required and empty.
     *
     * @return true if the tab is a required, read only, empty text tab, else false.
     */
    fun isTabRequiredAndReadOnlyEmptyTextTab(tab: DSTab):
        Boolean {
        return tab.type == DSTabType.TEXT && tab.locked == true &&
            tab.optional != true && (tab.value.isNullOrEmpty())
    }

    /**
     * The recipients include completed recipients and
     * recipients whose routingOrder matches the current routingOrder of the envelope.
     *
     * @param user The envelope user
     * @param recipientList A list of [DSRecipient] on the envelope
     * @param completedRecipientId Recipient who completed the signing
     * @param isTemplate Whether [DSRecipient] is from a template.
     *
     * @return A map of [DSRecipient] sorted into sections
     */
    fun getSortedRecipientsForUser(
        user: DSUser,
        recipientList: List<DSRecipient>?,
        completedRecipientId: String?,
        isTemplate: Boolean = false,
        isOfflineSigning: Boolean = true,
    ): EnumMap<RecipientSection, ArrayList<DSRecipient>> {
        val sections: EnumMap<RecipientSection, ArrayList<DSRecipient>> =
            EnumMap(RecipientSection::class.java)
        val completedRecipients = ArrayList<DSRecipient>()
        val currentRecipients = ArrayList<DSRecipient>()
        val waitingForOtherSignerRecipients = ArrayList<DSRecipient>()

        recipientList?.run {
            val sortedRecipients = this.sortedBy { it.routingOrder }
            val recipient = recipientList.filter { it.recipientId == completedRecipientId }.firstOrNull()
            val completedRoutingOrder = recipient?.routingOrder
            var currentRoutingOrder = EnvelopeUtils.getCurrentRoutingOrder(sortedRecipients)

            for (i in sortedRecipients.indices) {
                val dsRecipient: DSRecipient = sortedRecipients[i]

                val nextRecipient = if (i + 1 < sortedRecipients.size) {
                    sortedRecipients[i + 1]
                } else {
                    null
                }

                if ((
                        dsRecipient.type == DSRecipientType.IN_PERSON_SIGNER ||
                            dsRecipient.type == DSRecipientType.SIGNER
                        )
                ) {
                    if (dsRecipient.status == RecipientStatus.COMPLETED) {
                        completedRecipients.add(dsRecipient)
                    } else if (
                        dsRecipient.status == null || dsRecipient.status == RecipientStatus.SENT ||
                        dsRecipient.status == RecipientStatus.DELIVERED ||
                        dsRecipient.status == RecipientStatus.CREATED
                    ) {
                        if (dsRecipient.routingOrder != null &&
                            (
                                dsRecipient.routingOrder == currentRoutingOrder &&
                                    isUserActiveSigner(
                                        dsRecipient, user, isTemplate, isOfflineSigning,
                                    ) &&
                                    (
                                        isOfflineSigning ||
                                            !isSigningBlocked(dsRecipient).first
                                        )
                                )
                        ) {
                            // After a signing completed at another routing order, this recipient keeps waiting
                            if (completedRoutingOrder != null &&
                                completedRoutingOrder != dsRecipient.routingOrder
                            ) {
                                waitingForOtherSignerRecipients.add(dsRecipient)
                            } else {
                                currentRecipients.add(dsRecipient)
                            }
                        } else {
                            waitingForOtherSignerRecipients.add(dsRecipient)
                        }
                    }
                    // Signers in any other status are left out of all sections
                } else {
                    /**
                     * If in a sequential scenario,
                     * the next recipient after the CC is a signer then
                     * set the current routing order to the next recipient's routing order
                     */
                    if (nextRecipient?.routingOrder != null && dsRecipient.routingOrder != null) {
                        if (nextRecipient.routingOrder!! > dsRecipient.routingOrder!! &&
                            currentRecipients.size == 0
                        ) {
                            currentRoutingOrder = nextRecipient.routingOrder!!
                        }
                    }
                    waitingForOtherSignerRecipients.add(dsRecipient)
                }
            }
        }

        sections[RecipientSection.COMPLETED] = completedRecipients
        sections[RecipientSection.CURRENT] = currentRecipients
        sections[RecipientSection.WAITING] = waitingForOtherSignerRecipients

        return sections
    }

    internal fun getSignatureProviders(recipientSignatureProviders: List<RecipientSignatureProvider>?): List<String> {
        val signatureProviders = mutableListOf<String>()
        recipientSignatureProviders?.forEach {
            if (it.signatureProviderName != null) {
                signatureProviders.add(it.signatureProviderName)
            }
        }
        return signatureProviders
    }

    internal fun isSBSSigner(recipient: DSRecipient): Boolean {
        return !recipient.recipientSignatureProviders.isNullOrEmpty() &&
            !(
                "universalSignaturepen_imageonly"
                    .equals(recipient.recipientSignatureProviders!![0], true)
                )
    }

    internal fun hasUnsupportedTags(recipient: DSRecipient): Pair<Boolean, String?> {
        recipient.tabs?.forEach {
            if (it.dsStampType != null && it.dsStampType == DSStampType.STAMP) {
                return Pair(true, "Envelope recipient cannot have DSStampType.STAMP")
            }
            if (it.paymentsAvailable == true) {
                return Pair(true, "Envelope recipient cannot have payments available")
            }
        }
        return Pair(false, null)
    }

    fun isSigningBlocked(recipient: DSRecipient): Pair<Boolean, String?> {
        if (recipient.type == DSRecipientType.AGENT ||
            recipient.type == DSRecipientType.EDITOR ||
            recipient.type == DSRecipientType.INTERMEDIARY ||
            recipient.type == DSRecipientType.CERTIFIED_DELIVERY ||
            recipient.type == DSRecipientType.SEAL ||
            recipient.type == DSRecipientType.CARBON_COPY
        ) {
            return Pair(true, "Envelope recipient type is not valid:" + recipient.type)
        }

        if (recipient.signingGroupId != null) {
            return Pair(true, "Envelope recipient cannot have signingGroupId:" + recipient.signingGroupId)
        }
        if (recipient.signingGroupName != null) {
            return Pair(true, "Envelope recipient cannot have signingGroupName:" + recipient.signingGroupName)
        }
        if (isSBSSigner(recipient)) {
            return Pair(true, "Envelope recipient cannot be SBS Signer")
        }
        if (recipient.ipsType == IpsType.NOTARY) {
            return Pair(true, "Envelope recipient ips type cannot be notary")
        }
        val hasUnSupportedTag = hasUnsupportedTags(recipient)
        if (hasUnSupportedTag.first) {
            return hasUnSupportedTag
        }
        return Pair(false, null)
    }

    fun getSignatureProvider(signatureProviders: List<String?>?): String? {
        return if (signatureProviders.isNullOrEmpty()) {
            null
        } else {
            signatureProviders.first()
        }
    }

    fun getSignatureProviderList(signatureProvider: String?): List<String> {
        val signatureProviders = mutableListOf<String>()
        if (signatureProvider != null) {
            signatureProviders.add(signatureProvider)
        }
        return signatureProviders
    }

    /**
     * Checks if the signed in user is a recipient who has already signed, completed or declined the envelope.
     */
    fun isUserCompletedRecipient(envelope: DSEnvelope): Boolean {
        try {
            val user = AuthUtils.getAuthUser().user
            envelope.recipients?.forEach { recipient ->
                val userId = recipient.userId
                if (userId != null && userId == user.userId &&
                    (
                        recipient.status == RecipientStatus.SIGNED ||
                            recipient.status == RecipientStatus.COMPLETED ||
                            recipient.status == RecipientStatus.DECLINED
                        )
                ) {
                    return true
                }
            }
        } catch (exception: Exception) {
            // Without a signed in user the user is not a completed recipient
        }
        return false
    }

    fun getSignerType(type: DSRecipientType): SignerType {
        return when (type) {
            DSRecipientType.IN_PERSON_SIGNER -> {
                SignerType.IN_PERSON_SIGNER
            }
            DSRecipientType.SIGNER -> {
                SignerType.REMOTE_SIGNER
            }
            DSRecipientType.CARBON_COPY -> {
                SignerType.CARBON_COPY
            }
            else -> {
                SignerType.NONE
            }
        }
    }

    /**
     * Provides the signer type based on the [DSRecipientType]
     */
    fun getSignerType(signer: DSRecipient?): SignerType {
        return signer?.let { getSignerType(it.type) } ?: SignerType.NONE
    }

    /**
     * Provides a recipient is a user.
     * @param user The user to verify if it's a signer
     * @param recipient The signer who could be [user]
     *
     * @return Is the user also the signer
     */
    fun isUser(user: DSUser, recipient: DSRecipient): Boolean {
        return recipient.userId?.equals(user.userId, ignoreCase = true) == true
    }

    /**
     * Checks if user is host
     */
    fun isUserHost(user: DSUser, recipient: DSRecipient): Boolean {
        if (recipient.type == DSRecipientType.IN_PERSON_SIGNER) {
            recipient.hostName?.let {
                if (it.equals(user.name, ignoreCase = true)) {
                    recipient.hostEmail?.let {
                        if (it.equals(user.email, ignoreCase = true)) {
                            return true
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Update the [DSEnvelopeRecipient] for offline signing.
     * @param signer DSEnvelopeRecipient that needs to be updated.
     * @param status [RecipientStatus] to be updated
     * @param location [Location] to be updated
     * @param signWithPhotoImage Signature Image when user signs with photo on front camera
     *
     * @return the updated [DSEnvelopeRecipient]
     */
    fun updateSignerForOfflineSigning(
        signer: DSEnvelopeRecipient,
        status: RecipientStatus,
        location: Location?,
        signWithPhotoImage: Bitmap?,
    ): DSEnvelopeRecipient {
        signer.run {
            this.status = status
            this.clientUserId = UUID.randomUUID().toString()
            this.deliveryMethod = "offline"
            this.signedDate = DSMDateUtils.todaysDate
            this.signedOffline = true
            this.offlineAttributes = DSOfflineAttributes(
                gpsLatitude = location?.latitude ?: 0.0,
                gpsLongitude = location?.longitude ?: 0.0,
                deviceModel = Build.MODEL,
                deviceName = DSMUtils.deviceName,
                accountESignId = this.offlineAttributes?.accountESignId,
                offlineSigningHash = this.offlineAttributes?.offlineSigningHash,
            )
            this.signWithPhotoImage = signWithPhotoImage
        }

        return signer
    }
}
