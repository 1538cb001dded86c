package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.telemetry.models.Status
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.disposables.IDisposableHandler
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.listeners.CacheEnvelopeFromEnvelopeDefaultsListener
import com.dalvoza.androidsdk.domain.listeners.CacheEnvelopeFromTemplateListener
import com.dalvoza.androidsdk.domain.rest.service.AccountService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.dsmodels.DSDocumentInsertAtPosition
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSErrorCodes
import com.dalvoza.androidsdk.exceptions.DSErrorMessages
import com.dalvoza.androidsdk.exceptions.DSException
import com.dalvoza.androidsdk.exceptions.DSSyncException
import com.dalvoza.androidsdk.listeners.DSCacheEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSComposeAndSendEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSDeleteCachedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSDownloadCompletedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSGetCachedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSGetEnvelopeIdsListener
import com.dalvoza.androidsdk.listeners.DSGetEnvelopeListListener
import com.dalvoza.androidsdk.listeners.DSGetEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSSyncAllEnvelopesListener
import com.dalvoza.androidsdk.listeners.DSSyncEnvelopeListener
import com.dalvoza.androidsdk.util.DSListFilter
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.SyncStatus
import com.dalvoza.esign.model.AccountSettingsInformation
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.URI
import java.util.UUID

/**
 * The delegate that handles envelope related operations: composing and caching envelopes, reading,
 * listing and deleting cached envelopes, syncing them to the server, caching server envelopes for
 * offline signing and downloading the combined document of completed envelopes.
 */
class DSEnvelopeDelegate : DSBaseDelegate(), IDisposableHandler {

    private val compositeDisposableHandler = CompositeDisposableHandler()

    private val envelopeRepository = EnvelopeRepository()

    /**
     * Pushes the client sign date format to the account before envelopes are synced.
     */
    internal val accountService = AccountService()

    /**
     * Only one sync-all call may run at a time; it is set on the main thread only.
     */
    private var isSyncAllInProgress = false

    /**
     * Caches a composed envelope. When the logged-in user is an active signer of the current
     * routing order the envelope waits for offline signing; otherwise it is marked to be sent on
     * the next sync.
     * @param envelope The envelope built with [DSEnvelope.Builder].
     * @param listener The listener responsible for handling compose and send responses.
     */
    fun composeAndSendEnvelope(
        envelope: DSEnvelope,
        listener: DSComposeAndSendEnvelopeListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        if (envelope.online) {
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            listener.onError(
                DSEnvelopeException(
                    DSErrorCodes.ENVELOPE_CREATE_ONLINE_ERROR.toString(),
                    DSErrorMessages.ONLINE_ENVELOPE_CREATION_ERROR
                )
            )
            return
        }

        val canSignOffline = try {
            EnvelopeUtils.canSignOffline(
                DocuSign.getInstance().authenticationDelegate.getLoggedInUser(
                    DocuSign.getInstance().applicationContext
                ),
                envelope.recipients
            )
        } catch (exception: DSException) {
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            listener.onError(
                DSEnvelopeException(
                    exception.errorCode ?: DSErrorCodes.ENVELOPE_OFFLINE_USER_NOT_AUTHENTICATED.toString(),
                    exception.message
                )
            )
            return
        }

        // An envelope nobody signs on this device goes straight to the sync queue, as
        // EnvelopeUtils.updateEnvelopeToSync does after offline signing.
        if (!canSignOffline) {
            envelope.status = EnvelopeStatus.SENT
            envelope.transactionId = UUID.randomUUID().toString()
            envelope.syncStatus = SyncStatus.PENDING
        }

        val cacheListener = ComposeEnvelopeCacheListener(
            EnvelopeUtils.containsAnchorTags(envelope),
            performanceId,
            listener,
            canSignOffline,
            envelope
        )
        subscribe(
            envelopeRepository.getCacheEnvelopeSingle(envelope),
            { envelopeId -> cacheListener.onComplete(envelopeId) },
            { cacheListener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_CACHE_ENVELOPE_ERROR)) }
        )
    }

    /**
     * Gets a cached envelope from the DB.
     * @param envelopeId The ID of the cached envelope.
     * @param includeDocuments FALSE skips documents and custom fields of an envelope with a server
     * assigned ID; they are always read for a local envelope.
     * @param listener The listener responsible for handling the cached envelope.
     */
    fun getCachedEnvelope(
        envelopeId: String,
        includeDocuments: Boolean,
        listener: DSGetCachedEnvelopeListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        loadCachedEnvelope(envelopeId, includeDocuments, object : DSGetCachedEnvelopeListener {
            override fun onComplete(envelope: DSEnvelope) {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onComplete(envelope)
            }

            override fun onError(exception: DSEnvelopeException) {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onError(exception)
            }
        })
    }

    /**
     * Gets a page of the cached envelopes with the given sync statuses.
     * @param listFilter The start position and count of the page.
     * @param syncStatusList The sync statuses of the envelopes to list.
     * @param listener The listener responsible for handling the list of envelopes.
     */
    fun getCachedEnvelopes(
        listFilter: DSListFilter,
        syncStatusList: List<SyncStatus>,
        listener: DSGetEnvelopeListListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        val envelopeListSingle = envelopeRepository.getEnvelopeListSingle(listFilter, syncStatusList)
        if (envelopeListSingle == null) {
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            listener.onError(DSEnvelopeException(DSErrorCodes.DB_ERROR.toString(), DSErrorMessages.DB_ERROR))
            return
        }
        subscribe(
            envelopeListSingle,
            { envelopes ->
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onSuccess(envelopes)
            },
            {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_GET_CACHED_ENVELOPE_ERROR))
            }
        )
    }

    /**
     * Gets the IDs of the cached envelopes with the given sync statuses, e.g. those pending or
     * failed to sync.
     * @param syncStatusList The sync statuses to look for.
     * @param listener The listener responsible for handling the list of envelope IDs.
     */
    fun getEnvelopeIds(
        syncStatusList: List<SyncStatus>,
        listener: DSGetEnvelopeIdsListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        subscribe(
            envelopeRepository.getEnvelopeIdsBySyncStatus(syncStatusList),
            { envelopeIds ->
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onComplete(envelopeIds)
            },
            {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_GET_ENVELOPE_IDS_ERROR))
            }
        )
    }

    /**
     * Deletes a cached envelope with its recipients, tabs, documents and custom fields.
     * @param envelope The cached envelope.
     * @param listener The listener responsible for handling delete responses.
     */
    fun deleteCachedEnvelope(
        envelope: DSEnvelope,
        listener: DSDeleteCachedEnvelopeListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        val deleteSingle = envelopeRepository.deleteCachedEnvelopeSingle(envelope)
        if (deleteSingle == null) {
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            listener.onError(DSEnvelopeException(DSErrorCodes.DB_ERROR.toString(), DSErrorMessages.DB_ERROR))
            return
        }
        subscribe(
            deleteSingle,
            { envelopeId ->
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onSuccess(envelopeId)
            },
            {
                DSMLog.e(TAG, "Unable to delete cached envelope ${envelope.envelopeId}: ${it.message}")
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_DELETE_ENVELOPE_ERROR))
            }
        )
    }

    /**
     * Syncs a cached envelope that is pending or failed to sync to the server.
     * @param envelopeId The ID of the cached envelope.
     * @param deleteCachedEnvelope TRUE deletes the cached envelope once it is synced.
     * @param listener The listener responsible for handling sync responses.
     */
    fun syncEnvelope(
        envelopeId: String,
        deleteCachedEnvelope: Boolean,
        listener: DSSyncEnvelopeListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        syncCachedEnvelope(envelopeId, deleteCachedEnvelope, listener, performanceId)
    }

    /**
     * Syncs all cached envelopes that are pending or failed to sync, one at a time or in parallel
     * as the custom settings say. Only one call may run at a time.
     * @param deleteCachedEnvelope TRUE deletes each cached envelope once it is synced.
     * @param listener The listener responsible for handling sync responses.
     */
    fun syncAllEnvelopes(
        deleteCachedEnvelope: Boolean,
        listener: DSSyncAllEnvelopesListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        if (isSyncAllInProgress) {
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            listener.onError(
                DSSyncException(
                    DSErrorCodes.ENVELOPES_SYNC_ALL_IN_PROGRESS_ERROR.toString(),
                    DSErrorMessages.ENVELOPES_SYNC_ALL_IN_PROGRESS_ERROR
                )
            )
            return
        }
        isSyncAllInProgress = true
        listener.onStart()

        subscribe(
            envelopeRepository.getEnvelopeIdsBySyncStatus(listOf(SyncStatus.PENDING, SyncStatus.FAILED)),
            { envelopeIds ->
                if (envelopeIds.isEmpty()) {
                    isSyncAllInProgress = false
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                    listener.onError(
                        DSSyncException(
                            DSErrorCodes.NO_ENVELOPES_TO_SYNC_ERROR.toString(),
                            DSErrorMessages.NO_ENVELOPES_TO_SYNC_ERROR
                        )
                    )
                    return@subscribe
                }
                try {
                    val context = DocuSign.getInstance().applicationContext
                    val clientDateFormat = DocuSign.getInstance().appearanceDelegate.getDateFormat(context)
                    // Push the client sign date format to the account first if it differs
                    if (clientDateFormat != null &&
                        clientDateFormat != DSISharedPreferences(context).serverSignDateFormat
                    ) {
                        val accountSettingsInformation = AccountSettingsInformation()
                        accountSettingsInformation.signDateFormat = clientDateFormat
                        accountService.putAccountSettings(
                            DocuSign.getInstance().authenticationDelegate.getLoggedInUser(context).accountId,
                            accountSettingsInformation
                        )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                SyncAllCompletableObserver(
                                    context,
                                    clientDateFormat,
                                    this,
                                    envelopeIds.toMutableList(),
                                    listener,
                                    deleteCachedEnvelope
                                )
                            )
                    } else {
                        syncAllEnvelopes(envelopeIds.toMutableList(), listener, deleteCachedEnvelope)
                    }
                } catch (exception: DSException) {
                    isSyncAllInProgress = false
                    listener.onError(exception)
                }
                // The monitoring entry is closed once the syncs have been started.
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            },
            {
                isSyncAllInProgress = false
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onError(
                    DSSyncException(DSErrorCodes.ENVELOPES_SYNC_ALL_ERROR.toString(), it.message)
                )
            }
        )
    }

    /**
     * Gets an envelope from the server.
     * @param envelopeId The ID of the server envelope.
     * @param listener The listener responsible for handling the envelope.
     */
    fun getEnvelope(
        envelopeId: String,
        listener: DSGetEnvelopeListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        subscribe(
            envelopeRepository.fetchEnvelopeSingle(envelopeId).map { EnvelopeDto().buildDSEnvelopeFomApi(it) },
            { envelope ->
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onSuccess(envelope)
            },
            {
                DSMLog.e(TAG, "Unable to get envelope $envelopeId: ${it.message}")
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_GET_ENVELOPE_ERROR))
            }
        )
    }

    /**
     * Caches a server envelope with its documents and the consumer disclosures of its eligible
     * recipients for offline signing. An envelope already downloaded is returned from the cache.
     * @param envelopeId The ID of the server envelope.
     * @param listener The listener responsible for handling caching responses.
     */
    fun cacheEnvelope(
        envelopeId: String,
        listener: DSCacheEnvelopeListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        listener.onStart()
        loadCachedEnvelope(
            envelopeId,
            false,
            CacheEnvelopeGetListener(performanceId, listener, this, envelopeId)
        )
    }

    /**
     * Gets the combined document of a completed envelope, from the cache when it was downloaded
     * before, otherwise from the server.
     * @param envelopeId The ID of the server envelope.
     * @param listener The listener responsible for handling the path of the document.
     */
    fun getCompletedEnvelopeCombinedDocument(
        envelopeId: String,
        listener: DSDownloadCompletedEnvelopeListener
    ) {
        val performanceId = preProcess(object {}.javaClass.enclosingMethod?.name)

        // Only the envelope row is read: the row the download writes has no recipients
        val cachedListener = DownloadCompletedCachedListener(listener, envelopeId, this, performanceId)
        subscribe(
            envelopeRepository.getCachedEnvelopeLiteSingle(envelopeId),
            { envelope -> cachedListener.onComplete(envelope) },
            { cachedListener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_GET_CACHED_ENVELOPE_ERROR)) }
        )
    }

    /**
     * Downloads the combined document of a completed envelope; [update] tells whether the
     * envelope row exists in the DB.
     */
    internal fun getCompletedEnvelopeCombinedDocument(
        envelopeId: String,
        update: Boolean,
        listener: DSDownloadCompletedEnvelopeListener
    ) {
        subscribe(
            envelopeRepository.getCompletedEnvelopeCombinedDocumentSingle(envelopeId, update),
            { fileUri -> listener.onSuccess(envelopeId, fileUri) },
            {
                DSMLog.e(TAG, "Unable to get the combined document of $envelopeId: ${it.message}")
                listener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_RETRIEVING_ERROR))
            }
        )
    }

    /**
     * Fetches a server envelope, checks it and its recipients for offline signing, caches it with
     * its documents and consumer disclosures and marks it downloaded.
     */
    internal fun cacheRemoteEnvelope(envelopeId: String, listener: DSCacheEnvelopeListener) {
        val envelopeDto = EnvelopeDto()
        envelopeRepository.fetchEnvelopeSingle(envelopeId)
            .flatMap { envelopeApi ->
                val envelope = envelopeDto.buildEnvelopeFomApi(envelopeApi)
                val envelopeEligibility = envelopeDto.isEnvelopeEligibleForOfflineSigning(envelope)
                val notEligibleReason = if (envelopeEligibility.first) {
                    envelopeDto.areRecipientsEligibleForOfflineSigning(envelope, AuthUtils.getAuthUser().user).second
                } else {
                    envelopeEligibility.second
                }
                if (notEligibleReason != null) {
                    Single.error(
                        DSEnvelopeException(
                            DSErrorCodes.ENVELOPE_OFFLINE_SIGNING_ENVELOPE_NOT_ELIGIBLE.toString(),
                            notEligibleReason
                        )
                    )
                } else {
                    envelopeRepository.cacheEnvelopeForOfflineSigning(envelope)
                }
            }
            .flatMap { envelopeRepository.cacheAllEligibleRecipientsConsumerDisclosureForOfflineSigning(it) }
            .flatMap { envelope ->
                envelopeRepository.updateDbEnvelopeDownloadStatus(envelope, DownloadStatus.DOWNLOADED)
                envelopeRepository.getCachedEnvelopeSingle(envelope.envelopeId)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RemoteEnvelopeCacheObserver(listener, this))
    }

    /**
     * Caches a new local envelope from a cached template.
     */
    internal fun cacheEnvelopeFromTemplate(
        template: DSTemplateDefinition,
        pdfToAddUri: URI?,
        insertPdfAtPosition: DSDocumentInsertAtPosition?,
        listener: CacheEnvelopeFromTemplateListener
    ) {
        subscribe(
            envelopeRepository.getCacheTemplateSingle(template, pdfToAddUri, insertPdfAtPosition),
            { envelopeId -> listener.onComplete(envelopeId) },
            { listener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_CACHE_ENVELOPE_ERROR)) }
        )
    }

    /**
     * Caches a new local envelope from a cached template with the envelope defaults applied.
     */
    internal fun cacheEnvelopeFromEnvelopeDefaults(
        template: DSTemplateDefinition,
        envelopeDefaults: DSEnvelopeDefaults,
        pdfToAddUri: URI?,
        insertPdfAtPosition: DSDocumentInsertAtPosition?,
        listener: CacheEnvelopeFromEnvelopeDefaultsListener
    ) {
        subscribe(
            envelopeRepository.getCacheEnvelopeSingle(template, envelopeDefaults, pdfToAddUri, insertPdfAtPosition),
            { envelopeId -> listener.onComplete(envelopeId) },
            { listener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_CACHE_ENVELOPE_ERROR)) }
        )
    }

    /**
     * Sends a cached envelope marked in progress: a local envelope is created on the server, the
     * offline signed recipients of a server envelope are updated.
     */
    internal fun startSync(
        envelope: DSEnvelope,
        listener: DSSyncEnvelopeListener,
        deleteCachedEnvelope: Boolean
    ) {
        val hasAnchorTags = EnvelopeUtils.containsAnchorTags(envelope)
        try {
            // EnvelopeUtils.getFormattedTabs reads this flag while building the request
            DSISharedPreferences(DocuSign.getInstance().applicationContext)
                .enableAnchorStringsDuringSync(hasAnchorTags)
            if (envelope.hasServerAssignedId == true) {
                envelopeRepository.syncRemoteEnvelopeSingle(envelope)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SyncRecipientsObserver(deleteCachedEnvelope, this, envelope, listener, hasAnchorTags))
            } else {
                envelopeRepository.syncEnvelopeSingle(envelope)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        SyncEnvelopeObserver(
                            envelope,
                            envelope.envelopeId,
                            deleteCachedEnvelope,
                            this,
                            listener,
                            hasAnchorTags
                        )
                    )
            }
        } catch (exception: Exception) {
            DSMLog.e(TAG, "Unable to start the sync of ${envelope.envelopeId}: ${exception.message}")
            updateEnvelopeAfterSync(envelope, listener, false, null, exception.toDSException(), hasAnchorTags)
        }
    }

    /**
     * Syncs the given cached envelopes after the sign date format was pushed, then reports the
     * IDs that failed.
     */
    internal fun syncAllEnvelopes(
        envelopeIdList: MutableList<String>,
        listener: DSSyncAllEnvelopesListener?,
        deleteCachedEnvelope: Boolean
    ) {
        val isParallelSyncing =
            DSISharedPreferences(DocuSign.getInstance().applicationContext).enableParallelSyncing
        val syncAllListener = object : DSSyncEnvelopeListener {
            private val pendingEnvelopeIds = ArrayDeque(envelopeIdList)
            private val failedEnvelopeIds = ArrayList<String>()
            private var remainingCount = envelopeIdList.size

            fun syncNext() {
                pendingEnvelopeIds.removeFirstOrNull()?.let {
                    syncCachedEnvelope(it, deleteCachedEnvelope, this, null)
                }
            }

            override fun onSuccess(localEnvelopeId: String, serverEnvelopeId: String) {
                listener?.onEnvelopeSyncSuccess(localEnvelopeId, serverEnvelopeId)
                onEnvelopeSyncFinished()
            }

            override fun onError(exception: DSSyncException, localEnvelopeId: String, syncRetryCount: Int?) {
                failedEnvelopeIds.add(localEnvelopeId)
                listener?.onEnvelopeSyncError(exception, localEnvelopeId, syncRetryCount)
                onEnvelopeSyncFinished()
            }

            private fun onEnvelopeSyncFinished() {
                remainingCount--
                if (remainingCount == 0) {
                    isSyncAllInProgress = false
                    listener?.onComplete(failedEnvelopeIds)
                } else if (!isParallelSyncing) {
                    syncNext()
                }
            }
        }
        if (isParallelSyncing) {
            repeat(envelopeIdList.size) { syncAllListener.syncNext() }
        } else {
            syncAllListener.syncNext()
        }
    }

    /**
     * Caches the sync telemetry event of an envelope.
     */
    internal fun cacheSyncTelemetryEvent(
        localEnvelopeId: String,
        serverEnvelopeId: String?,
        syncSuccess: Boolean,
        errorReason: String?,
        deleteSuccess: String? = null,
        dbUpdateSuccess: Boolean? = null,
        hasAnchorTags: Boolean? = null
    ) {
        val data: MutableMap<String, String> = HashMap()
        data["envelopeID"] = localEnvelopeId
        serverEnvelopeId?.let { data["serverEnvelopeID"] = it }
        data["success"] = if (syncSuccess) Status.YES.state else Status.NO.state
        errorReason?.let { data["error_reason"] = it }
        deleteSuccess?.let { data["delete_success"] = it }
        dbUpdateSuccess?.let { data["db_update_success"] = it.toString() }
        hasAnchorTags?.let { data["anchor_tags"] = it.toString() }
        val event = if (syncSuccess) TelemetryEventCategory.SYNC_SIGNING else TelemetryEventCategory.SYNC_ERROR
        DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(event.category, event.event, data)
    }

    /**
     * Records the sync result on the cached envelope (COMPLETED, or FAILED with one more retry)
     * and then reports it.
     */
    internal fun updateEnvelopeAfterSync(
        envelope: DSEnvelope,
        listener: DSSyncEnvelopeListener,
        isSyncSuccess: Boolean,
        deleteSuccess: String?,
        exception: DSException?,
        hasAnchorTags: Boolean
    ) {
        if (isSyncSuccess) {
            envelope.syncStatus = SyncStatus.COMPLETED
        } else {
            envelope.syncStatus = SyncStatus.FAILED
            envelope.syncRetryCount++
        }
        val syncFailedException = DSSyncException(
            exception?.errorCode ?: DSErrorCodes.ENVELOPE_SYNC_ERROR.toString(),
            exception?.message ?: DSErrorMessages.ENVELOPE_SYNC_ERROR_MESSAGE
        )
        val updateListener = UpdateEnvelopeAfterSyncListener(
            isSyncSuccess,
            this,
            envelope.envelopeId,
            deleteSuccess,
            hasAnchorTags,
            listener,
            syncFailedException,
            envelope
        )
        subscribe(
            envelopeRepository.updateDSEnvelopeSingle(envelope),
            { envelopeId -> updateListener.onComplete(envelopeId) },
            { updateListener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_UPDATE_ENVELOPE_ERROR)) }
        )
    }

    /**
     * Re-caches a synced local envelope under its server ID and deletes the local copy, then
     * reports the sync as successful.
     */
    internal fun replaceEnvelope(
        envelope: DSEnvelope,
        serverEnvelopeId: String,
        deleteSuccess: String?,
        listener: DSSyncEnvelopeListener
    ) {
        val localEnvelopeId = envelope.envelopeId
        val hasAnchorTags = EnvelopeUtils.containsAnchorTags(envelope)
        subscribe(
            envelopeRepository.replaceDSEnvelopeSingle(envelope, serverEnvelopeId),
            {
                cacheSyncTelemetryEvent(localEnvelopeId, serverEnvelopeId, true, null, deleteSuccess, true, hasAnchorTags)
                listener.onSuccess(localEnvelopeId, serverEnvelopeId)
            },
            {
                // The envelope is on the server already, so only the DB failure is recorded
                DSMLog.e(TAG, "${DSErrorMessages.ENVELOPE_REPLACE_CACHED_ENVELOPE_ERROR} $localEnvelopeId: ${it.message}")
                cacheSyncTelemetryEvent(
                    localEnvelopeId,
                    serverEnvelopeId,
                    true,
                    "${DSErrorCodes.ENVELOPE_REPLACE_ENVELOPE_ERROR} : ${DSErrorMessages.ENVELOPE_REPLACE_CACHED_ENVELOPE_ERROR}",
                    deleteSuccess,
                    false,
                    hasAnchorTags
                )
                listener.onSuccess(localEnvelopeId, serverEnvelopeId)
            }
        )
    }

    /**
     * Loads a cached envelope that must be pending or failed to sync, marks it in progress and
     * hands it to [SyncEnvelopeUpdateListener], which starts the sync.
     */
    private fun syncCachedEnvelope(
        envelopeId: String,
        deleteCachedEnvelope: Boolean,
        listener: DSSyncEnvelopeListener,
        performanceId: Long?
    ) {
        subscribe(
            envelopeRepository.getCachedEnvelopeSingle(envelopeId),
            { envelope ->
                if (envelope.syncStatus != SyncStatus.PENDING && envelope.syncStatus != SyncStatus.FAILED) {
                    val syncException = DSSyncException(
                        DSErrorCodes.ENVELOPE_SYNC_ERROR.toString(),
                        DSErrorMessages.ENVELOPE_SYNC_STATUS_ERROR
                    )
                    cacheSyncTelemetryEvent(
                        envelopeId,
                        null,
                        false,
                        "${syncException.errorCode} : ${syncException.message}"
                    )
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                    listener.onError(syncException, envelopeId, envelope.syncRetryCount)
                    return@subscribe
                }
                envelope.syncStatus = SyncStatus.IN_PROGRESS
                val updateListener = SyncEnvelopeUpdateListener(
                    this,
                    envelope,
                    listener,
                    deleteCachedEnvelope,
                    performanceId,
                    envelopeId
                )
                subscribe(
                    envelopeRepository.updateDSEnvelopeSingle(envelope),
                    {
                        try {
                            updateListener.onComplete(it)
                        } catch (exception: Exception) {
                            // e.g. no logged-in user: record the failure so the envelope does not
                            // stay in progress
                            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                            updateEnvelopeAfterSync(
                                envelope,
                                listener,
                                false,
                                null,
                                exception.toDSException(),
                                EnvelopeUtils.containsAnchorTags(envelope)
                            )
                        }
                    },
                    { updateListener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_UPDATE_ENVELOPE_ERROR)) }
                )
            },
            {
                DSMLog.e(TAG, "Unable to load envelope $envelopeId for sync: ${it.message}")
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                listener.onError(
                    DSSyncException(
                        DSErrorCodes.ENVELOPE_GET_CACHED_ENVELOPE_ERROR.toString(),
                        DSErrorMessages.ENVELOPE_GET_CACHED_ENVELOPE_ERROR
                    ),
                    envelopeId,
                    null
                )
            }
        )
    }

    /**
     * Reads a cached envelope; without [includeDocuments] the documents and custom fields of an
     * envelope with a server assigned ID are not read.
     */
    private fun loadCachedEnvelope(
        envelopeId: String,
        includeDocuments: Boolean,
        listener: DSGetCachedEnvelopeListener
    ) {
        subscribe(
            envelopeRepository.getCachedEnvelopeSingle(envelopeId, !includeDocuments, includeDocuments),
            { envelope -> listener.onComplete(envelope) },
            {
                DSMLog.e(TAG, "Unable to get cached envelope $envelopeId: ${it.message}")
                listener.onError(it.toDSEnvelopeException(DSErrorCodes.ENVELOPE_GET_CACHED_ENVELOPE_ERROR))
            }
        )
    }

    /**
     * Runs [single] on the IO scheduler and reports on the main thread; the subscription is kept
     * in the composite disposable until it ends.
     */
    private fun <T : Any> subscribe(single: Single<T>, success: (T) -> Unit, failure: (Throwable) -> Unit) {
        single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<T> {
                private var disposable: Disposable? = null

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    addDisposableToCompositeDisposable(d)
                }

                override fun onSuccess(value: T) {
                    disposable?.let { removeDisposableFromCompositeDisposable(it) }
                    success(value)
                }

                override fun onError(e: Throwable) {
                    disposable?.let { removeDisposableFromCompositeDisposable(it) }
                    failure(e)
                }
            })
    }

    /**
     * A [DSEnvelopeException] stays as it is; any other failure gets [errorCode] and, for REST
     * errors, the server's message.
     */
    private fun Throwable.toDSEnvelopeException(errorCode: Int): DSEnvelopeException =
        this as? DSEnvelopeException
            ?: DSEnvelopeException(errorCode.toString(), toDSException()?.errorMsg ?: message)

    private fun preProcess(methodName: String?): Long? =
        DSMCore.getInstance().monitoringAgent?.preProcess(TAG, methodName)

    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return compositeDisposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        compositeDisposableHandler.clearAllDisposables()
    }

    companion object {
        internal const val TAG = "DSEnvelopeDelegate"
    }
}
