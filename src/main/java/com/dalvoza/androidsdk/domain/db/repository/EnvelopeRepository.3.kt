package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.models.DbEnvelope
import com.dalvoza.androidsdk.domain.models.EnvelopePair
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSOfflineAttributes
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * Reads and writes cached envelope data through the DAOs of the domain database, and wraps each
 * public operation in a Single.
 */
class EnvelopeRepository : IDisposableHandler {
    companion object {
        private val TAG = EnvelopeRepository::class.java.simpleName
    }

    /**
     * Updates an envelope recipient - saves to DB
     */
    fun updateEnvelopeRecipientSingle(envelopeRecipient: DSEnvelopeRecipient, envelopeId: String): Single<String> {
        return Single.create { emitter ->
            try {
                // This runs on a new repository instance, not this one. On success the Single
                // emits the recipientId that was passed in, not a value read back from storage.
                EnvelopeRepository().updateEnvelopeRecipient(envelopeRecipient, envelopeId)
                emitter.onSuccess(envelopeRecipient.recipientId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(e)
            }
        }
    }

    /**
     * Updates an envelope recipient's tab - saves to DB
     */
    fun updateEnvelopeRecipientTabsSingle(tab: DSTab, tabId: String, envelopeId: String, recipientId: String): Single<String> {
        // The DAO is looked up once, when the Single is built, not on each subscription. If no
        // database is available, this Single emits nothing.
        val envelopeTabDao = DSMDomain.instance.docusignDb?.envelopeTabDao()
        return Single.create { emitter ->
            if (envelopeTabDao != null) {
                try {
                    envelopeTabDao.getRecipientTabs(recipientId, envelopeId)?.apply {
                        subscribe({ tabs ->
                            val dbTab = tabs?.firstOrNull {
                                // The row is found by the tabId argument, but the copy below
                                // writes tab.tabId into tabIdUuid. If the two differ, the stored
                                // tab ends up under a new id.
                                it.tabIdUuid == tabId
                            }
                            if (dbTab == null) {
                                // A null or empty tab list also ends here with code "41".
                                emitter.onError(DSEnvelopeException(
                                    "41",
                                    "Envelope recipient tab not found in the DB"))
                            } else {
                                dbTab.run {
                                    documentId = tab.documentId
                                    xPosition = tab.xPosition
                                    yPosition = tab.yPosition
                                    height = tab.height
                                    width = tab.width
                                    type = tab.type
                                    tabIdUuid = tab.tabId
                                    tabLabel = tab.tabLabel
                                    pageNumber = tab.pageNumber
                                    name = tab.name
                                    optional = tab.optional
                                    groupName = tab.groupName
                                    value = tab.value
                                    locked = tab.locked
                                    validationMessage = tab.validationMessage
                                    dSStampType = tab.dSStampType
                                    maxLength = tab.maxLength
                                    scaleValue = tab.scaleValue
                                    paymentsAvailable = tab.paymentsAvailable
                                    disableAutoSize = tab.disableAutoSize
                                    font = tab.font
                                    fontColor = tab.fontColor
                                    fontSize = tab.fontSize
                                    anchorString = tab.anchorString
                                    anchorUnits = tab.anchorUnits
                                    anchorXOffset = tab.anchorXOffset
                                    anchorYOffset = tab.anchorYOffset
                                    anchorIgnoreIfNotPresent = tab.anchorIgnoreIfNotPresent
                                    anchorCaseSensitive = tab.anchorCaseSensitive
                                    groupLabel = tab.groupLabel
                                    minimumRequired = tab.minimumRequired
                                    maximumAllowed = tab.maximumAllowed
                                    groupRule = tab.groupRule
                                    tabGroupLabel = tab.tabGroupLabel
                                    tooltip = tab.tooltip
                                    conditionalParentLabel = tab.conditionalParentLabel
                                    conditionalParentValue = tab.conditionalParentValue
                                }
                                envelopeTabDao.updateTab(dbTab)
                                // This emits the tabId argument used for the lookup, even if the
                                // row now holds a different id.
                                emitter.onSuccess(tabId)
                            }
                        }, { error ->
                            DSMLog.e(TAG, error)
                            emitter.onError(error)
                        })
                    }
                } catch (e: Exception) {
                    DSMLog.e(TAG, e)
                    emitter.onError(e)
                }
            }
        }
    }

    /**
     * Gets envelope from the cache
     */
    fun getCachedEnvelopeSingle(
            envelopeId: String, isOnlineSigning: Boolean = false, includeDocuments: Boolean = false): Single<DSEnvelope> {
        return Single.create { emitter ->
            val envelopePair = EnvelopePair(DSEnvelope(envelopeId), false)

            // get envelope by Id
            getCachedEnvelopeById(envelopeId, emitter, envelopePair)
            // The flag is checked after every step so that onSuccess is never called once an error
            // has been emitted. It only reflects failures the DAO call has already delivered when
            // the helper returns.
            if (envelopePair.isError) {
                return@create
            }

            // get all recipients in envelope
            getCachedEnvelopeRecipients(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }
            // A null hasServerAssignedId counts like true here. With online signing and no
            // includeDocuments, null or true returns without documents or custom fields, while
            // false still reads them. Passing includeDocuments = true always reads them.
            if (!includeDocuments && isOnlineSigning && envelopePair.envelope.hasServerAssignedId != false) {
                // during online signing, documents and custom fields are not read from the DB
                // unless the envelope has no server assigned id
                emitter.onSuccess(envelopePair.envelope)
                return@create
            }

            //get all documents in envelope
            getCachedEnvelopeDocuments(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }

            //get all custom fields in envelope
            getCachedEnvelopeCustomFields(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }

            emitter.onSuccess(envelopePair.envelope)
        }
    }

    /**
     * Gets basic info about the envelope from the cache
     */
    fun getCachedEnvelopeLiteSingle(envelopeId: String): Single<DSEnvelope> {
        // Only the envelope row is read here. Recipients, documents and custom fields keep
        // whatever DSEnvelope(envelopeId) starts with.
        return Single.create { emitter ->
            val envelopePair = EnvelopePair(DSEnvelope(envelopeId), false)

            // get envelope by Id
            getCachedEnvelopeById(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }

            emitter.onSuccess(envelopePair.envelope)
        }
    }

    /* ---------------------- HELPERS ------------------------*/

    /**
     *  Gets envelope from the DB by ID.
     */
    private fun getCachedEnvelopeById(envelopeId: String, emitter: SingleEmitter<DSEnvelope>, envelopePair: EnvelopePair) {
        val envelopeDao = DSMDomain.instance.docusignDb?.envelopeDao()
        // With no database the caller gets error "7" and the flag is set, so the later steps are
        // skipped.
        if (envelopeDao == null) {
            emitter.onError(DSEnvelopeException(
                "7",
                "Envelope's data access object not found in the DB"))
            envelopePair.isError = true
            return
        }

        envelopeDao.getEnvelopeById(envelopeId).subscribe({ envelope: DbEnvelope? ->
            if (envelope == null) {
                // A missing row gives code "3". The envelope in the pair keeps only its id.
                emitter.onError(DSEnvelopeException(
                    "3",
                    "Envelope not found in the DB"))
                envelopePair.isError = true
                return@subscribe
            }

            envelopePair.envelope.run {
                createdDateTime = envelope.createdDateTime
                documentsUri = envelope.documentsUri
                downloadStatus = envelope.downloadStatus
                envelopeName = envelope.envelopeName
                emailBlurb = envelope.emailBlurb
                emailSubject = envelope.emailSubject
                brandId = envelope.brandId
                envelopeIdStamping = envelope.envelopeIdStamping
                hasServerAssignedId = envelope.hasServerAssignedId
                status = envelope.status
                syncStatus = envelope.syncStatus
                transactionId = envelope.transactionId
                // A null retry count becomes 0. The stored value is narrowed with toInt().
                syncRetryCount = envelope.syncRetryCount?.toInt() ?: 0
                documentsCombinedUri = envelope.documentsCombinedUri
                senderUserId = envelope.senderUserId
                senderEmail = envelope.senderEmail
                senderName = envelope.senderName
            }

        }, { error ->
            DSMLog.e(TAG, "Error retrieving from Envelope table - ${error.message}", error)
            emitter.onError(error)
            envelopePair.isError = true
        })
    }

    /**
     * Gets all recipients for an envelope from the DB
     */
    private fun getCachedEnvelopeRecipients(envelopeId: String, emitter: SingleEmitter<DSEnvelope>, envelopePair: EnvelopePair) {
        val envelopeRecipientDao = DSMDomain.instance.docusignDb?.envelopeRecipientDao()
        if (envelopeRecipientDao == null) {
            emitter.onError(DSEnvelopeException(
                "8",
                "Envelope Recipient's data access object not found in the DB"))
            envelopePair.isError = true
            return
        }

        envelopeRecipientDao.getEnvelopeRecipients(envelopeId)
            .subscribe({ envelopeRecipients ->
                if (envelopeRecipients == null || envelopeRecipients.isEmpty()) {
                    emitter.onError(DSEnvelopeException(
                        "4",
                        "No recipients are found in the DB for this envelope"))
                    envelopePair.isError = true
                    return@subscribe
                }
                val recips = mutableListOf<DSEnvelopeRecipient>()

                for (recipient in envelopeRecipients) {
                    // construct EnvelopeRecipient object
                    val innerRecipient =
                        DSEnvelopeRecipient.Builder()
                            .apply { setValidate(false) }
                            .recipientId(recipient.recipientId)
                            .signerName(recipient.name ?: "")
                            .signerEmail(recipient.email ?: "")
                            .hostName(recipient.hostName ?: "")
                            .hostEmail(recipient.hostEmail ?: "")
                            .type(recipient.type)
                            .routingOrder(recipient.routingOrder)
                            .roleName(recipient.roleName ?: "")
                        .build()

                    // assign some properties that the constructor might not have
                    innerRecipient.apply {
                        status = recipient.status
                        canSignOffline = recipient.canSignOffline
                        clientUserId = recipient.clientUserId
                        deliveryMethod = recipient.deliveryMethod
                        signedDate = recipient.signedDateTime
                        signedOffline = recipient.signedOffline
                        note = recipient.note
                        emailBody = recipient.emailBody
                        emailSubject = recipient.emailSubject
                        emailSupportedLanguage = recipient.emailSupportedLanguage
                        canSignOffline = recipient.canSignOffline
                        signInEachLocation = recipient.signInEachLocation
                        offlineAttributes = DSOfflineAttributes(
                            gpsLatitude = recipient.gpsLatitude,
                            gpsLongitude = recipient.gpsLongitude,
                            deviceModel = recipient.deviceModel,
                            deviceName = recipient.deviceName,
                            accountESignId = recipient.accountESignId,
                            oflineSigningHash = recipient.offlineSigningHash
                        )
                        recipientIdGuid = recipient.recipientIdGuid
                        signingGroupId = recipient.signingGroupId
                        signingGroupName = recipient.signingGroupName
                        ipsType = recipient.ipsType
                        // The stored provider value is turned into a list by RecipientUtils.
                        recipientSignatureProviders =
                            RecipientUtils.getSignatureProviderList(recipient.recipientSignatureProvider)
                        userId = recipient.userId
                        eSignAgreement = recipient.eSignAgreement
                        signWithPhotoImage = recipient.signWithPhotoImage
                    }

                    // get this recipient's tabs
                    getCachedEnvelopeTabs(
                        innerRecipient.recipientId,
                        envelopeId,
                        emitter,
                        innerRecipient,
                        envelopePair
                    )
                    // The first recipient whose tabs fail stops the loop. The partly built list is
                    // dropped, and envelope.recipients is left unchanged.
                    if (envelopePair.isError) {
                        return@subscribe
                    }

                    // add completed recipient
                    recips.add(innerRecipient)
                }

                // add list of recipients
                envelopePair.envelope.recipients = recips

            }, { error ->
                DSMLog.e(TAG, "Error retrieving from Envelope Recipients table - ${error.message}", error)
                emitter.onError(error)
                envelopePair.isError = true
            })
    }
}
