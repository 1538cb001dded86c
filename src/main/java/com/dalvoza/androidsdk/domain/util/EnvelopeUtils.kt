package com.dalvoza.androidsdk.domain.util

import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.fragment.app.FragmentActivity
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.domain.dto.BaseEnvelopeDto
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeRequest
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSOfflineAttributes
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSStampType
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import com.dalvoza.androidsdk.util.Display
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.androidsdk.util.SyncStatus
import com.dalvoza.esign.model.Checkbox
import com.dalvoza.esign.model.Company
import com.dalvoza.esign.model.DateSigned
import com.dalvoza.esign.model.FullName
import com.dalvoza.esign.model.InitialHere
import com.dalvoza.esign.model.ListItem
import com.dalvoza.esign.model.OfflineAttributes
import com.dalvoza.esign.model.Radio
import com.dalvoza.esign.model.RadioGroup
import com.dalvoza.esign.model.SignHere
import com.dalvoza.esign.model.TabGroup
import com.dalvoza.esign.model.Tabs
import com.dalvoza.esign.model.Text
import com.dalvoza.esign.model.Title
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import kotlin.math.ceil

@Generated
internal object EnvelopeUtils {
    private const val TAG: String = "EnvelopeUtils"

    /**
     * Returns the lowest routingOrder of the users in the signing sequence that
     * have not signed, completed or declined. If none, returns 1.
     */
    fun getCurrentRoutingOrder(recipientList: List<DSRecipient>): Int {
        var gotLowest = false
        var currentRoutingOrder = 1
        for (recipient in recipientList) {
            val routingOrder = recipient.routingOrder
            if (routingOrder != null) {
                if (recipient.status == RecipientStatus.SIGNED
                    || recipient.status == RecipientStatus.COMPLETED || recipient.status == RecipientStatus.DECLINED
                ) {
                    continue
                }
                if (!gotLowest) {
                    gotLowest = true
                    currentRoutingOrder = routingOrder
                } else if (routingOrder < currentRoutingOrder) {
                    currentRoutingOrder = routingOrder
                }
            }
        }
        return currentRoutingOrder
    }

    /**
     * Used to verify if any recipients can sign offline
     *
     * @param user             --> user details
     * @param recipients       --> relevant recipients
     * @return true --> Can sign offline
     * <br></br>false --> cannot sign offline
     */
    @Throws(DSAuthenticationException::class)
    fun canSignOffline(
        user: DSUser,
        recipients: List<DSEnvelopeRecipient>?,
    ): Boolean {
        recipients?.let {
            val currentRoutingOrder = getCurrentRoutingOrder(recipients)
            for (recipient in recipients) {
                //check if any recipients is with the current routing order is active signer
                if (recipient.routingOrder != null && recipient.routingOrder == currentRoutingOrder
                    && RecipientUtils.isUserActiveSigner(recipient, user)
                ) {
                    return true
                }
            }
        }
        return false
    }

    fun updateEnvelope(activity: FragmentActivity?, envelopeId: String?, tag: String) {
        envelopeId?.let {
            val dsEnvelope = EnvelopeRepository().getCachedEnvelopeSingle(envelopeId)
            if (dsEnvelope == null) {
                val dsEnvelopeException = DSEnvelopeException(
                    "15",
                    "No cached envelope found"
                )
                DSMLog.e(tag, "Failed to retrieve envelope." + dsEnvelopeException.message)
                cacheFinishSigningCeremony(envelopeId, dsEnvelopeException.errorCode + " : " + dsEnvelopeException.message)
                DSMDomain.getInstance().offlineSigningListener?.onError(
                    DSSigningException(dsEnvelopeException.message)
                )
                DSMDomain.getInstance().offlineSigningWithPhotoListener?.onError(
                    DSSigningException(
                        dsEnvelopeException.message
                    )
                )
                activity?.finish()
                return
            }
            dsEnvelope
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { it1: DSEnvelope ->
                        updateEnvelopeToSync(activity, it1, tag)
                    },
                    { tr: Throwable? ->
                        val dsEnvelopeException = DSEnvelopeException(
                            "15",
                            "No cached envelope found"
                        )
                        DSMLog.e(tag, "Failed to retrieve envelope." + dsEnvelopeException.message)
                        cacheFinishSigningCeremony(envelopeId, dsEnvelopeException.errorCode + " : " + dsEnvelopeException.message)
                        DSMDomain.getInstance().offlineSigningListener?.onError(
                            DSSigningException(dsEnvelopeException.message)
                        )
                        DSMDomain.getInstance().offlineSigningWithPhotoListener?.onError(
                            DSSigningException(
                                dsEnvelopeException.message
                            )
                        )
                        activity?.finish()
                    }
                )
        }
    }

    fun updateEnvelopeToSync(
        activity: FragmentActivity?,
        envelope: DSEnvelope,
        tag: String,
    ) {
        envelope.status = EnvelopeStatus.SENT
        envelope.transactionId = UUID.randomUUID().toString()
        envelope.syncStatus = SyncStatus.PENDING
        EnvelopeRepository().updateDSEnvelopeSingle(envelope)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { envelopeID: String ->
                    cacheFinishSigningCeremony(envelopeID, null)
                    DSMDomain.getInstance().offlineSigningListener?.onSuccess(envelopeID)
                    DSMDomain.getInstance().offlineSigningWithPhotoListener?.onSuccess(
                        envelopeID
                    )
                    activity?.finish()
                },
                { tr: Throwable? ->
                    val dsEnvelopeException = DSEnvelopeException(
                        "21",
                        "Failed to update envelope"
                    )
                    DSMLog.e(tag, "Failed to update envelope." + dsEnvelopeException.message)
                    cacheFinishSigningCeremony(envelope.envelopeId, dsEnvelopeException.errorCode + " : " + dsEnvelopeException.message)
                    DSMDomain.getInstance().offlineSigningListener?.onError(
                        DSSigningException(dsEnvelopeException.message)
                    )
                    DSMDomain.getInstance().offlineSigningWithPhotoListener?.onError(
                        DSSigningException(
                            dsEnvelopeException.message
                        )
                    )
                    activity?.finish()
                })
    }

    fun isSignerAlsoSender(
        user: DSUser,
        envelope: DSEnvelope,
        currentSignerUserId: String?,
    ): Boolean {
        return if (envelope.senderUserId != null) {
            envelope.senderUserId.equals(user.userId, true)
        } else if (envelope.senderEmail != null) {
            envelope.senderEmail.equals(user.email, true)
        } else {
            user.userId.equals(currentSignerUserId, true)
        }
    }

    /**
     * For sending the data after the Offline Signing Ceremony is finished
     *
     * @param envelopeId --> Id of the envelope
     * @param error      --> if any error or else null
     */
    @Throws(DSMCoreException::class)
    internal fun cacheFinishSigningCeremony(
        envelopeId: String,
        error: String?,
    ) {
        val requestMap: MutableMap<String, String?> = HashMap()
        requestMap["envelopeID"] = envelopeId
        requestMap["accountID"] = DSMUtils.getAccountId()
        error?.let {
            requestMap["error_reason"] = error
        }
        val mem: Pair<String, String> = try {
            DSMUtils.getDeviceRAMInfo(DSMCore.getInstance().context)
        } catch (e: DocuSignNotInitializedException) {
            Pair("", "")
        }
        requestMap["device_memory"] = mem.first
        requestMap["device_low_memory"] = mem.second
        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.FINISH_SIGNING_CEREMONY.category,
            TelemetryEventCategory.FINISH_SIGNING_CEREMONY.event,
            requestMap as MutableMap<String, String>
        )
    }

    @Throws(DSMCoreException::class)
    internal fun convertEnvelopeToEnvelopeRequest(envelope: DSEnvelope): EnvelopeRequest {
        val envelopeRequest = EnvelopeRequest()
        envelopeRequest.envelopeId = envelope.envelopeId
        envelopeRequest.status = envelope.status.toString()
        envelopeRequest.createdDateTime = envelope.createdDateTime?.toString()
        envelopeRequest.emailBlurb = envelope.emailBlurb
        envelopeRequest.emailSubject = envelope.emailSubject
        envelopeRequest.transactionId = envelope.transactionId
        envelopeRequest.brandId = envelope.brandId
        envelopeRequest.envelopeIdStamping = envelope.envelopeIdStamping

        envelopeRequest.sentDateTime =
            DSMDateUtils.formatInUTC(
                envelope.sentDateTime ?: DSMDateUtils.todaysDate
            )

        envelopeRequest.documents = EnvelopeDto().buildDocumentsToApi(envelope)
            envelopeRequest.customFields = EnvelopeDto().buildCustomFieldsToApi(envelope)
            envelopeRequest.recipients = EnvelopeDto().buildRecipientsToApi(envelope)
        return envelopeRequest
    }

    internal fun getOfflineAttributes(dsOfflineAttributes: DSOfflineAttributes?): OfflineAttributes {
        val offlineAttributes = OfflineAttributes()
        if (dsOfflineAttributes != null) {
            offlineAttributes.setGpsLatitude(dsOfflineAttributes.gpsLatitude?.toString())
            offlineAttributes.setGpsLongitude(dsOfflineAttributes.gpsLongitude?.toString())
            offlineAttributes.setDeviceModel(dsOfflineAttributes.deviceModel)
            offlineAttributes.setDeviceName(dsOfflineAttributes.deviceName)
            offlineAttributes.setAccountEsignId(dsOfflineAttributes.accountESignId)
            offlineAttributes.setOfflineSigningHash(dsOfflineAttributes.offlineSigningHash)
        }
        return offlineAttributes
    }

    @Throws(DSMCoreException::class)
    internal fun getFormattedTabs(
        recipient: DSEnvelopeRecipient,
        isTemplate: Boolean = false
    ): Tabs {
        val tabs = Tabs()
        val dsiSharedPreferences: DSISharedPreferences =
            DSISharedPreferences(DSMCore.getInstance().context)
        val enableAnchorStrings = dsiSharedPreferences.isAnchorStringsDuringSyncEnabled()

        // Signhere Tabs
        tabs.signHereTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.SIGNATURE }?.map { dsTab ->
            val signHere = SignHere()
            signHere.tabId = dsTab.tabId
            signHere.recipientId = dsTab.recipientId.toString()
            signHere.documentId = dsTab.documentId.toString()
            signHere.pageNumber = dsTab.pageNumber.toString()
            signHere.tabLabel = dsTab.tabLabel
            signHere.tooltip = dsTab.tooltip
            signHere.conditionalParentLabel = dsTab.conditionalParentLabel
            signHere.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    signHere.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                signHere.xPosition = dsTab.xPosition?.toString()
                signHere.yPosition = dsTab.yPosition?.toString()
                signHere.width = dsTab.width?.toInt().toString()
                signHere.height = dsTab.height?.toInt().toString()
            } else {
                signHere.anchorString = dsTab.anchorString
                signHere.anchorXOffset = dsTab.anchorXOffset?.toString()
                signHere.anchorYOffset = dsTab.anchorYOffset?.toString()
                signHere.anchorUnits = dsTab.anchorUnits
                signHere.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                signHere.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            signHere.tabType = dsTab.type.getTabTypeName()
            signHere.optional = dsTab.optional?.toString() ?: "false"
            signHere.templateLocked = dsTab.locked?.toString()
            signHere.stampType = dsTab.dsStampType?.description ?: DSStampType.SIGNATURE.description
            signHere.scaleValue = dsTab.scaleValue?.toString() ?: "1.0"
            signHere
        }

        // InitialHere Tabs
        tabs.initialHereTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.INITIALS }?.map { dsTab ->
            val initialHere = InitialHere()
            initialHere.tabId = dsTab.tabId
            initialHere.recipientId = dsTab.recipientId.toString()
            initialHere.documentId = dsTab.documentId.toString()
            initialHere.pageNumber = dsTab.pageNumber.toString()
            initialHere.tabLabel = dsTab.tabLabel
            initialHere.tooltip = dsTab.tooltip
            initialHere.conditionalParentLabel = dsTab.conditionalParentLabel
            initialHere.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    initialHere.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                initialHere.xPosition = dsTab.xPosition?.toString()
                initialHere.yPosition = dsTab.yPosition?.toString()
                initialHere.width = dsTab.width?.toInt().toString()
                initialHere.height = dsTab.height?.toInt().toString()
            } else {
                initialHere.anchorString = dsTab.anchorString
                initialHere.anchorXOffset = dsTab.anchorXOffset?.toString()
                initialHere.anchorYOffset = dsTab.anchorYOffset?.toString()
                initialHere.anchorUnits = dsTab.anchorUnits
                initialHere.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                initialHere.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            initialHere.tabType = dsTab.type.getTabTypeName()
            initialHere.optional = dsTab.optional?.toString() ?: "false"
            initialHere.templateLocked = dsTab.locked?.toString()
            initialHere.scaleValue = dsTab.scaleValue?.toString() ?: "1.0"
            initialHere
        }

        // firstNameTabs
        val firstNameTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.FIRST_NAME }?.map { dsTab ->
            val firstName = Text()
            firstName.tabId = dsTab.tabId
            firstName.recipientId = dsTab.recipientId.toString()
            firstName.documentId = dsTab.documentId.toString()
            firstName.pageNumber = dsTab.pageNumber.toString()
            firstName.tabLabel = dsTab.tabLabel
            firstName.tooltip = dsTab.tooltip
            firstName.conditionalParentLabel = dsTab.conditionalParentLabel
            firstName.conditionalParentValue = dsTab.conditionalParentValue
            firstName.locked = dsTab.locked.toString()
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    firstName.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                firstName.xPosition = dsTab.xPosition?.toString()
                firstName.yPosition = dsTab.yPosition?.toString()
                firstName.width = dsTab.width?.toInt().toString()
                firstName.height = dsTab.height?.toInt().toString()
            } else {
                firstName.anchorString = dsTab.anchorString
                firstName.anchorXOffset = dsTab.anchorXOffset?.toString()
                firstName.anchorYOffset = dsTab.anchorYOffset?.toString()
                firstName.anchorUnits = dsTab.anchorUnits
                firstName.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                firstName.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            firstName.tabType = dsTab.type.getTabTypeName()
            firstName.templateLocked = dsTab.locked?.toString()
            firstName.value = dsTab.value
            firstName
        }

        // lastNameTabs
        val lastNameTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.LAST_NAME }?.map { dsTab ->
            val lastName = Text()
            lastName.tabId = dsTab.tabId
            lastName.recipientId = dsTab.recipientId.toString()
            lastName.documentId = dsTab.documentId.toString()
            lastName.pageNumber = dsTab.pageNumber.toString()
            lastName.tabLabel = dsTab.tabLabel
            lastName.locked = dsTab.locked.toString()
            lastName.tooltip = dsTab.tooltip
            lastName.conditionalParentLabel = dsTab.conditionalParentLabel
            lastName.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    lastName.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                lastName.xPosition = dsTab.xPosition?.toString()
                lastName.yPosition = dsTab.yPosition?.toString()
                lastName.width = dsTab.width?.toInt().toString()
                lastName.height = dsTab.height?.toInt().toString()
            } else {
                lastName.anchorString = dsTab.anchorString
                lastName.anchorXOffset = dsTab.anchorXOffset?.toString()
                lastName.anchorYOffset = dsTab.anchorYOffset?.toString()
                lastName.anchorUnits = dsTab.anchorUnits
                lastName.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                lastName.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            lastName.tabType = dsTab.type.getTabTypeName()
            lastName.templateLocked = dsTab.locked?.toString()
            lastName.value = dsTab.value
            lastName
        }

        // textTabs
        val textTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.TEXT }?.map { dsTab ->
            val text = Text()
            text.tabId = dsTab.tabId
            text.recipientId = dsTab.recipientId.toString()
            text.documentId = dsTab.documentId.toString()
            text.pageNumber = dsTab.pageNumber.toString()
            text.tabLabel = dsTab.tabLabel
            text.locked = dsTab.locked.toString()
            text.tooltip = dsTab.tooltip
            text.conditionalParentLabel = dsTab.conditionalParentLabel
            text.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    text.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                text.xPosition = dsTab.xPosition?.toString()
                text.yPosition = dsTab.yPosition?.toString()
                text.width = dsTab.width?.toInt().toString()
                text.height = dsTab.height?.toInt().toString()
            } else {
                text.anchorString = dsTab.anchorString
                text.anchorXOffset = dsTab.anchorXOffset?.toString()
                text.anchorYOffset = dsTab.anchorYOffset?.toString()
                text.anchorUnits = dsTab.anchorUnits
                text.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                text.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            text.tabType = dsTab.type.getTabTypeName()
            text.required = (dsTab.optional != true).toString()
            text.locked = (dsTab.locked ?: false).toString()
            text.value = dsTab.value
            text.disableAutoSize = (dsTab.disableAutoSize ?: false).toString()
            dsTab.font?.let { text.font = it }
            dsTab.fontColor?.let { text.fontColor = it }
            dsTab.fontSize?.let { text.fontSize = it }
            text
        }

        // emailTabs
        val emailTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.EMAIL_ADDRESS }?.map { dsTab ->
            val email = Text()
            email.tabId = dsTab.tabId
            email.recipientId = dsTab.recipientId.toString()
            email.documentId = dsTab.documentId.toString()
            email.pageNumber = dsTab.pageNumber.toString()
            email.tabLabel = dsTab.tabLabel
            email.locked = dsTab.locked.toString()
            email.tooltip = dsTab.tooltip
            email.conditionalParentLabel = dsTab.conditionalParentLabel
            email.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    email.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                email.xPosition = dsTab.xPosition?.toString()
                email.yPosition = dsTab.yPosition?.toString()
                email.width = dsTab.width?.toInt().toString()
                email.height = dsTab.height?.toInt().toString()
            } else {
                email.anchorString = dsTab.anchorString
                email.anchorXOffset = dsTab.anchorXOffset?.toString()
                email.anchorYOffset = dsTab.anchorYOffset?.toString()
                email.anchorUnits = dsTab.anchorUnits
                email.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                email.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            email.tabType = dsTab.type.getTabTypeName()
            email.required = (dsTab.optional != true).toString()
            email.locked = (dsTab.locked ?: false).toString()
            email.value = dsTab.value
            email.disableAutoSize = (dsTab.disableAutoSize ?: false).toString()
            dsTab.font?.let { email.font = it }
            dsTab.fontColor?.let { email.fontColor = it }
            dsTab.fontSize?.let { email.fontSize = it }
            email
        }
        val textTabsEsign = ArrayList<Text>()
        textTabs?.let {
            if (it.isNotEmpty()) {
                textTabsEsign.addAll(it)
            }
        }
        firstNameTabs?.let {
            if (firstNameTabs.isNotEmpty()) {
                textTabsEsign.addAll(firstNameTabs)
            }
        }
        lastNameTabs?.let {
            if (lastNameTabs.isNotEmpty()) {
                textTabsEsign.addAll(lastNameTabs)
            }
        }
        emailTabs?.let {
            if (emailTabs.isNotEmpty()) {
                textTabsEsign.addAll(emailTabs)
            }
        }
        tabs.textTabs = textTabsEsign

        // fulllNameTabs
        tabs.fullNameTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.FULL_NAME }?.map { dsTab ->
            val fullName = FullName()
            fullName.tabId = dsTab.tabId
            fullName.recipientId = dsTab.recipientId.toString()
            fullName.documentId = dsTab.documentId.toString()
            fullName.pageNumber = dsTab.pageNumber.toString()
            fullName.tabLabel = dsTab.tabLabel
            fullName.tooltip = dsTab.tooltip
            fullName.conditionalParentLabel = dsTab.conditionalParentLabel
            fullName.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    fullName.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                fullName.xPosition = dsTab.xPosition?.toString()
                fullName.yPosition = dsTab.yPosition?.toString()
                fullName.width = dsTab.width?.toInt().toString()
                fullName.height = dsTab.height?.toInt().toString()
            } else {
                fullName.anchorString = dsTab.anchorString
                fullName.anchorXOffset = dsTab.anchorXOffset?.toString()
                fullName.anchorYOffset = dsTab.anchorYOffset?.toString()
                fullName.anchorUnits = dsTab.anchorUnits
                fullName.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                fullName.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            fullName.tabType = dsTab.type.getTabTypeName()
            fullName.templateLocked = dsTab.locked?.toString()
            fullName.value = dsTab.value
            fullName
        }

        // companyTabs
        tabs.companyTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.COMPANY }?.map { dsTab ->
            val company = Company()
            company.tabId = dsTab.tabId
            company.recipientId = dsTab.recipientId.toString()
            company.documentId = dsTab.documentId.toString()
            company.pageNumber = dsTab.pageNumber.toString()
            company.tabLabel = dsTab.tabLabel
            company.locked = dsTab.locked.toString()
            company.tooltip = dsTab.tooltip
            company.conditionalParentLabel = dsTab.conditionalParentLabel
            company.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    company.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                company.xPosition = dsTab.xPosition?.toString()
                company.yPosition = dsTab.yPosition?.toString()
                company.width = dsTab.width?.toInt().toString()
                company.height = dsTab.height?.toInt().toString()
            } else {
                company.anchorString = dsTab.anchorString
                company.anchorXOffset = dsTab.anchorXOffset?.toString()
                company.anchorYOffset = dsTab.anchorYOffset?.toString()
                company.anchorUnits = dsTab.anchorUnits
                company.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                company.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            company.tabType = dsTab.type.getTabTypeName()
            company.required = (dsTab.optional != true).toString()
            company.templateLocked = dsTab.locked?.toString()
            company.value = dsTab.value
            company
        }

        // titleTabs
        tabs.titleTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.TITLE }?.map { dsTab ->
            val title = Title()
            title.tabId = dsTab.tabId
            title.recipientId = dsTab.recipientId.toString()
            title.documentId = dsTab.documentId.toString()
            title.pageNumber = dsTab.pageNumber.toString()
            title.tabLabel = dsTab.tabLabel
            title.locked = dsTab.locked.toString()
            title.tooltip = dsTab.tooltip
            title.conditionalParentLabel = dsTab.conditionalParentLabel
            title.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    title.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                title.xPosition = dsTab.xPosition?.toString()
                title.yPosition = dsTab.yPosition?.toString()
                title.width = dsTab.width?.toInt().toString()
                title.height = dsTab.height?.toInt().toString()
            } else {
                title.anchorString = dsTab.anchorString
                title.anchorXOffset = dsTab.anchorXOffset?.toString()
                title.anchorYOffset = dsTab.anchorYOffset?.toString()
                title.anchorUnits = dsTab.anchorUnits
                title.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                title.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            title.tabType = dsTab.type.getTabTypeName()
            title.required = (dsTab.optional != true).toString()
            title.templateLocked = dsTab.locked?.toString()
            title.value = dsTab.value
            title
        }

        // dateSignedTabs
        tabs.dateSignedTabs =recipient.tabs?.filter { tab -> tab.type == DSTabType.DATE_SIGNED }?.map { dsTab ->
            val dateSigned = DateSigned()
            dateSigned.tabId = dsTab.tabId
            dateSigned.recipientId = dsTab.recipientId.toString()
            dateSigned.documentId = dsTab.documentId.toString()
            dateSigned.pageNumber = dsTab.pageNumber.toString()
            dateSigned.tabLabel = dsTab.tabLabel
            dateSigned.tooltip = dsTab.tooltip
            dateSigned.conditionalParentLabel = dsTab.conditionalParentLabel
            dateSigned.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    dateSigned.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                dateSigned.xPosition = dsTab.xPosition?.toString()
                dateSigned.yPosition = dsTab.yPosition?.toString()
                dateSigned.width = dsTab.width?.toInt().toString()
                dateSigned.height = dsTab.height?.toInt().toString()
            } else {
                dateSigned.anchorString = dsTab.anchorString
                dateSigned.anchorXOffset = dsTab.anchorXOffset?.toString()
                dateSigned.anchorYOffset = dsTab.anchorYOffset?.toString()
                dateSigned.anchorUnits = dsTab.anchorUnits
                dateSigned.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                dateSigned.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            dateSigned.tabType = dsTab.type.getTabTypeName()
            dateSigned.templateLocked = dsTab.locked?.toString()
            dateSigned.value = dsTab.value
            dateSigned
        }

        // checkBoxTabs
        tabs.checkboxTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.CHECKBOX }?.map { dsTab ->
            val checkbox = Checkbox()
            checkbox.tabId = dsTab.tabId
            checkbox.recipientId = dsTab.recipientId.toString()
            checkbox.documentId = dsTab.documentId.toString()
            checkbox.pageNumber = dsTab.pageNumber.toString()
            checkbox.tabLabel = dsTab.tabLabel
            checkbox.locked = dsTab.locked.toString()
            checkbox.tooltip = dsTab.tooltip
            checkbox.conditionalParentLabel = dsTab.conditionalParentLabel
            checkbox.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    checkbox.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                checkbox.xPosition = dsTab.xPosition?.toString()
                checkbox.yPosition = dsTab.yPosition?.toString()
                checkbox.width = dsTab.width?.toInt().toString()
                checkbox.height = dsTab.height?.toInt().toString()
            } else {
                checkbox.anchorString = dsTab.anchorString
                checkbox.anchorXOffset = dsTab.anchorXOffset?.toString()
                checkbox.anchorYOffset = dsTab.anchorYOffset?.toString()
                checkbox.anchorUnits = dsTab.anchorUnits
                checkbox.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                checkbox.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            checkbox.tabType = dsTab.type.getTabTypeName()
            checkbox.required = "false"
            checkbox.templateLocked = dsTab.locked?.toString()
            checkbox.selected = dsTab.value
            checkbox
        }

        // ListTypeTab
        tabs.listTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.LIST }?.map { dsTab ->
            val list = com.dalvoza.esign.model.List()
            list.tabId = dsTab.tabId
            list.recipientId = dsTab.recipientId.toString()
            list.documentId = dsTab.documentId.toString()
            list.pageNumber = dsTab.pageNumber.toString()
            list.tabLabel = dsTab.tabLabel
            list.locked = dsTab.locked.toString()
            list.tooltip = dsTab.tooltip
            list.conditionalParentLabel = dsTab.conditionalParentLabel
            list.conditionalParentValue = dsTab.conditionalParentValue
            dsTab.tabGroupLabel?.run {
                if (dsTab.locked != true) {
                    list.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                }
            }
            if (!enableAnchorStrings) {
                list.xPosition = dsTab.xPosition?.toString()
                list.yPosition = dsTab.yPosition?.toString()
                list.width = dsTab.width?.toInt().toString()
                list.height = dsTab.height?.toInt().toString()
            } else {
                list.anchorString = dsTab.anchorString
                list.anchorXOffset = dsTab.anchorXOffset?.toString()
                list.anchorYOffset = dsTab.anchorYOffset?.toString()
                list.anchorUnits = dsTab.anchorUnits
                list.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                list.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
            }
            list.tabType = dsTab.type.getTabTypeName()
            list.required = (dsTab.optional != true).toString()
            list.templateLocked = dsTab.locked?.toString()
            list.value = dsTab.value
            list.listItems = dsTab.listItems?.map { listItem ->
                val item = ListItem()
                item.text = listItem.text
                item.value = listItem.value
                item.selected = (dsTab.value?.equals(listItem.text, true) ?: false).toString()
                list.tabId = dsTab.tabId ?: listItem.templateTabId
                item
            }
            list
        }

        // Radio tabs grouped by group name; tabs without a group name give a null entry
        tabs.radioGroupTabs = recipient.tabs?.filter { tab -> tab.type == DSTabType.RADIO }
            ?.groupBy { tab -> tab.groupName }?.map {
                val tab = if (it.key != null) it.value.firstOrNull() else null
                tab?.let { dsTab ->
                    val radioGroup = RadioGroup()
                    radioGroup.groupName = it.key
                    radioGroup.recipientId = dsTab.recipientId.toString()
                    radioGroup.documentId = dsTab.documentId.toString()
                    radioGroup.templateLocked = dsTab.locked?.toString()
                    radioGroup.tooltip = dsTab.tooltip
                    radioGroup.conditionalParentLabel = dsTab.conditionalParentLabel
                    radioGroup.conditionalParentValue = dsTab.conditionalParentValue
                    val radios = it.value.map { groupTabs ->
                        val radio = Radio()
                        radio.tabId = groupTabs.tabId
                        radioGroup.recipientId = groupTabs.recipientId.toString()
                        radioGroup.documentId = groupTabs.documentId.toString()
                        radio.pageNumber = groupTabs.pageNumber.toString()
                        radioGroup.tabType = groupTabs.type.getTabTypeName()
                        radio.locked = groupTabs.locked?.toString()
                        radio.required = (groupTabs.optional != true).toString()
                        radio.selected = (groupTabs.value?.let { flag ->
                            flag.toBoolean()
                        } ?: false).toString()
                        radioGroup.templateLocked = groupTabs.locked?.toString()
                        radio.value = groupTabs.name
                        if (!enableAnchorStrings) {
                            radio.xPosition = groupTabs.xPosition?.toString()
                            radio.yPosition = groupTabs.yPosition?.toString()
                        } else {
                            radio.anchorString = groupTabs.anchorString
                            radio.anchorXOffset = groupTabs.anchorXOffset?.toString()
                            radio.anchorYOffset = groupTabs.anchorYOffset?.toString()
                            radio.anchorUnits = groupTabs.anchorUnits
                            radio.anchorIgnoreIfNotPresent =
                                groupTabs.anchorIgnoreIfNotPresent?.toString()
                            radio.anchorCaseSensitive = groupTabs.anchorCaseSensitive?.toString()
                        }
                        radio
                    }
                    radioGroup.radios = radios
                    radioGroup
                }
            }

        if(!isTemplate) {
            tabs.tabGroups = recipient.tabs?.filter { tab -> tab.type == DSTabType.TAB_GROUP }?.map { dsTab ->
                val tabGroup = TabGroup()
                tabGroup.tabId = dsTab.tabId
                tabGroup.recipientId = dsTab.recipientId.toString()
                tabGroup.documentId = dsTab.documentId.toString()
                tabGroup.pageNumber = dsTab.pageNumber.toString()
                tabGroup.tabScope = "document"
                tabGroup.tooltip = dsTab.tooltip
                tabGroup.conditionalParentLabel = dsTab.conditionalParentLabel
                tabGroup.conditionalParentValue = dsTab.conditionalParentValue
                tabGroup.validationMessage = dsTab.validationMessage
                dsTab.tabGroupLabel?.run {
                    if (dsTab.locked != true) {
                        tabGroup.tabGroupLabels = ArrayList(listOf(dsTab.tabGroupLabel))
                    }
                }
                tabGroup.groupLabel = dsTab.groupLabel
                tabGroup.groupRule = dsTab.groupRule
                tabGroup.minimumRequired = dsTab.minimumRequired?.toString()
                tabGroup.maximumAllowed = dsTab.maximumAllowed?.toString()
                if (!enableAnchorStrings) {
                    tabGroup.xPosition = dsTab.xPosition?.toString()
                    tabGroup.yPosition = dsTab.yPosition?.toString()
                    tabGroup.width = dsTab.width?.toInt().toString()
                    tabGroup.height = dsTab.height?.toInt().toString()
                } else {
                    tabGroup.anchorString = dsTab.anchorString
                    tabGroup.anchorXOffset = dsTab.anchorXOffset?.toString()
                    tabGroup.anchorYOffset = dsTab.anchorYOffset?.toString()
                    tabGroup.anchorUnits = dsTab.anchorUnits
                    tabGroup.anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent?.toString()
                    tabGroup.anchorCaseSensitive = dsTab.anchorCaseSensitive?.toString()
                }
                tabGroup.tabType = dsTab.type.getTabTypeName()
                tabGroup.templateLocked = dsTab.locked?.toString()
                tabGroup
            }
        }
        return tabs
    }

    /**
     * Used to verify if the envelope can be signed online
     *
     * @param user    --> user details
     * @param envelope -->  envelope details
     * @return true --> Can sign online
     *
     *
     * <br></br>false --> cannot sign online
     */
    fun isEligibleForOnlineSigning(
        user: DSUser,
        envelope: Envelope,
        isCaptiveSigning: Boolean = false,
    ): Pair<Boolean, DSSigningException?> {
        // Is CFR Part11 envelope
        if (envelope.is21CFRPart11?.toBoolean() == true) {
            return Pair(false, DSSigningException("Cannot Sign CFR Part 11 Envelope"))
        }
        // Can signer sign on mobile devices
        if (envelope.signerCanSignOnMobile == false) {
            return Pair(
                false,
                DSSigningException("Mobile Signing is Disabled")
            )
        }
        // If the envelope status is not senet or delivered
        if (envelope.status !== EnvelopeStatus.SENT && envelope.status !== EnvelopeStatus.DELIVERED) {
            return Pair(
                false, DSSigningException(
                    "Cannot Sign envelope with status " + envelope.status
                )
            )
        }
        // Envelope has some supplemental documents then we can't sign
        if (hasSupplementalDoc(envelope.documents)) {
            return Pair(
                false, DSSigningException(
                    "Cannot Sign an envelope with Supplemental docs"
                )
            )
        }
        // Envelope has no current signers then also we can't sign
        if (!isCaptiveSigning && getEligibleRecipientsForOnlineSigning(
                user,
                envelope.recipients,
                null
            ).isEmpty()
        ) {
            return Pair(
                false, DSSigningException(
                    "Cannot Sign with the recipients"
                )
            )
        }
        return Pair(true, null)
    }

    /**
     * This method is used to verify whether any supplemental documents are there
     *
     * @return  true --> supplemental documents found
     *
     *
     * <br></br>false  --> supplemental docs not found
     */
    fun hasSupplementalDoc(documents: List<DSDocument>?): Boolean {
        documents?.let {
            for (document in documents) {
                if (document.display != null && document.display !== Display.INLINE) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * This method is used to verify whether it is freeform
     *
     * @return  true  --> it is freeform
     *
     *
     * <br></br>false --> it is not freeform
     */
    internal fun isFreeForm(envelope: Envelope): Boolean {
        // Freeform if any signer has no tabs
        val recipients = envelope.recipients
        if (recipients != null) {
            for (dsRecipient in recipients) {
                if (dsRecipient.type == DSRecipientType.SIGNER || dsRecipient.type == DSRecipientType.IN_PERSON_SIGNER) {
                    val signer = dsRecipient.tabs
                    if (signer == null || signer.isEmpty()) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * This method is used to get the current signers for the specified user
     *
     * @param user                 --> user details
     * @param recipients           --> recipient details
     * @param completedRecipientId --> recipientId of the completed recipient
     * @return --> list of current signers for the specified user
     */
    fun getEligibleRecipientsForOnlineSigning(
        user: DSUser,
        recipients: List<DSEnvelopeRecipient>?,
        completedRecipientId: String?,
    ): List<DSEnvelopeRecipient> {
        val eligibleRecipients = ArrayList<DSEnvelopeRecipient>()
        if (recipients != null) {
            // Sorted according to the routing order
            val recipientsSorted: List<DSEnvelopeRecipient> =
                recipients.sortedBy { it.routingOrder }
            val completedRecipient = recipientsSorted.filter { recipient ->
                recipient.recipientId == completedRecipientId }.firstOrNull()
            val completedRecipientRoutingOrder = completedRecipient?.routingOrder
            var currentRoutingOrder = getCurrentRoutingOrder(recipientsSorted)
            for (iterator in 0 until recipientsSorted.size) {
                val recipient = recipientsSorted[iterator]
                val nextRecipient = if (iterator + 1 < recipientsSorted.size) {
                    recipientsSorted[iterator + 1]
                } else {
                    null
                }
                if (recipient.type == DSRecipientType.IN_PERSON_SIGNER || recipient.type == DSRecipientType.SIGNER) {
                    if (recipient.status == RecipientStatus.DELIVERED || recipient.status == RecipientStatus.SENT || recipient.status == RecipientStatus.CREATED) {
                        recipient.routingOrder ?: continue
                        if ((recipient.routingOrder!!) == currentRoutingOrder) {
                            // Can the current user sign on a particular recipient
                            if (RecipientUtils.isUserActiveSigner(recipient, user, false, false)) {
                                val isSigningBlocked = RecipientUtils.isSigningBlocked(recipient)
                                val blocked = isSigningBlocked.first
                                if (!blocked) {
                                    // Only recipients sharing the completed recipient's routing order
                                    if (completedRecipientRoutingOrder != null) {
                                        if (completedRecipientRoutingOrder == recipient.routingOrder) {
                                            eligibleRecipients.add(recipient)
                                            continue
                                        }
                                    } else {
                                        eligibleRecipients.add(recipient)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (nextRecipient?.routingOrder != null && recipient.routingOrder != null) {
                        if ((nextRecipient.routingOrder!!) > (recipient.routingOrder!!) && eligibleRecipients.size == 0) {
                            // Move on to the next routing order while no signer has been found
                            currentRoutingOrder = nextRecipient.routingOrder!!
                        }
                    }
                }
            }
        }
        return eligibleRecipients
    }

    /**
     * This method is used to find the mime type
     *
     * @param url --> url for the media
     * @return mime type for the media
     */
    internal fun getMimeType(url: String): String? {
        var type: String? = null
        MimeTypeMap.getFileExtensionFromUrl(url)?.let {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        }
        return type
    }

    fun getTotalDocumentsSizeInKb(documents: List<DSDocument>?): Double {
        var totalSize = 0.0
        documents?.let {
            for (document in documents) {
                totalSize += (document.size?.toDouble() ?: 0.0)
            }
        }
        return totalSize / 1024
    }

    internal fun getReadTimeOut(envelope: DSEnvelope): Int {
        val docsSize = getTotalDocumentsSizeInKb(envelope)
        var timeoutInSec: Int
        // doc size <= 500kb read timeout is 30sec
        if (docsSize > 0 && docsSize <= 500) {
            timeoutInSec = 30
        } else if (docsSize > 500 && docsSize <= 1000) {
            timeoutInSec = 45
        } else if (docsSize > 1000) {
            timeoutInSec = 15 + ceil(docsSize / 1024).toInt() * 30
        } else {
            timeoutInSec = 15
        }

        //max timeout is 750sec
        if (timeoutInSec > 750L){
            timeoutInSec = 750
        }
        DSMLog.d(TAG, "DocSize in MB : ${docsSize / 1024} readTimeout is $timeoutInSec")
        return timeoutInSec
    }
    fun getTotalDocumentsSizeInKb(envelope: DSEnvelope): Double {
        var totalSize = 0.0
        envelope.documents?.let {
            for (document in it) {
                totalSize += (document.size?.toDouble() ?: 0.0)
            }
        }
        return totalSize / 1024
    }
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun containsAnchorTags(envelope: com.dalvoza.esign.model.Envelope): Boolean {
        val recipients = envelope.recipients
        if (recipients != null) {
            recipients.signers?.apply {
                if (isNotEmpty()) {
                    for (signer in this) {
                        val tabs =
                            BaseEnvelopeDto().buildTabsFromApi(signer.tabs, signer.status)
                        if (tabs != null && signer.totalTabCount?.toInt() != tabs.size) {
                            tabs.filter {
                                !TextUtils.isEmpty(it.anchorString)
                            }.apply {
                                if (isNotEmpty()) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }

            recipients.inPersonSigners?.apply {
                if (isNotEmpty()) {
                    for (signer in this) {
                        val tabs =
                            BaseEnvelopeDto().buildTabsFromApi(signer.tabs, signer.status)
                        if (tabs != null && signer.totalTabCount?.toInt() != tabs.size) {
                            tabs.filter {
                                !TextUtils.isEmpty(it.anchorString)
                            }.apply {
                                if (isNotEmpty()) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    fun containsAnchorTags(envelope: DSEnvelope?): Boolean {
        envelope?.apply {
            val recipients = envelope.recipients
            recipients?.apply {
                for (recipient in this) {
                    recipient.tabs.apply {
                        this?.filter {
                            !TextUtils.isEmpty(it.anchorString)
                        }?.apply {
                            if (isNotEmpty()) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }
}
