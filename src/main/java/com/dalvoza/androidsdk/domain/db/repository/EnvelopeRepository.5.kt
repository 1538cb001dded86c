package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeRecipientUpdateResponse
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeSyncResponse
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeSyncService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.DSListFilter
import com.dalvoza.androidsdk.util.SyncStatus
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

class EnvelopeRepository : IDisposableHandler {

    companion object {
        val TAG = EnvelopeRepository::class.java.name
    }

    /**
     * Deletes an envelope and all the envelope details(documents, recipients, tabs).
     */
    @Throws(DSMException::class)
    private fun deleteEnvelope(envelope: DSEnvelope) {
        // If the database is unavailable, nothing is deleted, not even the document files.
        DSMDomain.getInstance().getDocusignDb()?.let {

            val envelopeDao = it.envelopeDao()
            val envelopeDocumentDao = it.envelopeDocumentDao()
            val envelopeRecipientDao = it.envelopeRecipientDao()
            val envelopeCustomFieldDao = it.envelopeCustomFieldsDao()
            val envelopeTabDao = it.envelopeTabDao()
            val envelopeTabListItemDao = it.envelopeTabListItemDao()

            // Failures are logged and not rethrown, so a failed delete can leave some rows or
            // files behind.
            try {
                // delete the envelope file
                envelope.documents?.forEach { envelopeDocument ->
                    val envelopeDocUri = envelopeDocument.uri
                    // The result of delete() is ignored, so a file that cannot be removed does not
                    // stop the database cleanup.
                    File(envelopeDocUri).delete()
                }

                // Child rows go first: list items of LIST tabs, then each recipient's tabs, then
                // recipients, documents and custom fields, and the envelope row last.
                envelope.recipients?.forEach { envelopeRecipient ->
                    envelopeRecipient.tabs?.forEach { tab ->
                        if (tab.type == DSTabType.LIST) {
                            envelopeTabListItemDao.deleteTabListItems(envelope.envelopeId, tab.tabId)
                        }
                    }
                    envelopeTabDao.deleteEnvelopeRecipientTabs(envelopeRecipient.recipientId, envelope.envelopeId)
                }

                envelopeRecipientDao.deleteEnvelopeRecipients(envelope.envelopeId)
                envelopeDocumentDao.deleteEnvelopeDocuments(envelope.envelopeId)
                envelopeCustomFieldDao.deleteEnvelopeCustomFields(envelope.envelopeId)
                envelopeDao.deleteEnvelope(envelope.envelopeId)


            } catch (ex: Exception) {
                DSMLog.e(TAG, "Error deleting the cached Envelope - ${ex.message}", ex)
            }
        }
    }

    fun deleteCachedEnvelopeSingle(envelope: DSEnvelope): Single<String>? {
        // The DAOs are fetched when this is called, but nothing is deleted until the returned
        // Single is subscribed. Null is returned if the database is unavailable.
        DSMDomain.getInstance().getDocusignDb()?.let {

            val envelopeDao = it.envelopeDao()
            val envelopeDocumentDao = it.envelopeDocumentDao()
            val envelopeRecipientDao = it.envelopeRecipientDao()
            val envelopeCustomFieldDao = it.envelopeCustomFieldsDao()
            val envelopeTabDao = it.envelopeTabDao()
            val envelopeTabListItemDao = it.envelopeTabListItemDao()

            // No scheduler is set here, so the deletes run on the subscriber's thread.
            return Single.create { emitter ->

                try {
                    // delete the envelope file
                    envelope.documents?.forEach { envelopeDocument ->
                        val envelopeDocUri = envelopeDocument.uri
                        File(envelopeDocUri).delete()
                    }

                    envelope.recipients?.forEach { envelopeRecipient ->
                        envelopeRecipient.tabs?.forEach { tab ->
                            if (tab.type == DSTabType.LIST) {
                                envelopeTabListItemDao.deleteTabListItems(envelope.envelopeId, tab.tabId)
                            }
                        }
                        envelopeTabDao.deleteEnvelopeRecipientTabs(envelopeRecipient.recipientId, envelope.envelopeId)
                    }

                    envelopeRecipientDao.deleteEnvelopeRecipients(envelope.envelopeId)
                    envelopeDocumentDao.deleteEnvelopeDocuments(envelope.envelopeId)
                    envelopeCustomFieldDao.deleteEnvelopeCustomFields(envelope.envelopeId)
                    envelopeDao.deleteEnvelope(envelope.envelopeId)

                    // Emits the id of the deleted envelope.
                    emitter.onSuccess(envelope.envelopeId)

                } catch (ex: Exception) {
                    DSMLog.e(TAG, "Error deleting the cached Envelope - ${ex.message}", ex)
                    emitter.onError(ex)
                }
            }
        }

        return null
    }

    /**
     * Gets envelopeIds by syncStatus.
     *
     * @param syncStatusList list of syncStatus for which envelopeIds are to be extracted
     * @return List of envelopeIds in the given syncStatusList
     */
    @Throws(DSMException::class)
    fun getEnvelopeIdsBySyncStatus(syncStatusList: List<SyncStatus>): Single<List<String>> {

        // The DAO query is made now, but a missing database is only reported as error "26" when
        // the Single is subscribed, so callers always get a Single.
        val envelopesSingle = DSMDomain.getInstance().getDocusignDb()?.envelopeDao()
            ?.getEnvelopesBySyncStatus(syncStatusList)

        return Single.create { emitter ->
            if (envelopesSingle == null) {
                DSMLog.e(TAG, "Error retrieving envelopeId's from DB")
                emitter.onError(DSEnvelopeException("26", "Error in accessing DB for syncStatus"))
            } else {
                envelopesSingle.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ envelopeIds ->
                        emitter.onSuccess(envelopeIds)
                    }, { ex ->
                        DSMLog.e(
                            TAG,
                            "Error retrieving envelopeId's from DB for $syncStatusList from Envelope table - ${ex.message}",
                            ex
                        )
                        // The database error is logged and replaced with a DSEnvelopeException
                        // carrying code "26".
                        emitter.onError(DSEnvelopeException("26", "Error in getting envelopeId's from DB for syncStatus"))
                    })
            }
        }
    }

    /**
     * Retrieves the list of DSEnvelope.
     *
     * @return Single Observable of List of DSEnvelopes
     */
    @Throws(DSMException::class)
    fun getEnvelopeListSingle(listFilter: DSListFilter, syncStatusList: List<SyncStatus>): Single<List<DSEnvelope>>? {

        // Unlike getEnvelopeIdsBySyncStatus, a missing database makes this return null rather than
        // a failing Single.
        val envelopesSingle = DSMDomain.getInstance().getDocusignDb()?.envelopeDao()
            ?.getEnvelopesBySyncStatus(syncStatusList)

        envelopesSingle?.let {

            return Single.create { emitter ->

                envelopesSingle.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ envelopeIds ->

                        val envelopeList: MutableList<DSEnvelope> = ArrayList()
                        var envelopeIdSize = envelopeIds.size

                        // A start at or past the number of ids returns an empty page without
                        // loading any envelope. This also covers the case of no matching ids at
                        // all.
                        if (listFilter.startPosition >= envelopeIdSize) {
                            emitter.onSuccess(emptyList())
                            return@subscribe
                        }

                        // Every id is loaded, not just the requested page, because the page is cut
                        // from the full list. The list is in the order the loads complete.
                        for (envelopeId in envelopeIds) {
                            getCachedEnvelopeSingle(envelopeId, false, true)
                                ?.subscribeOn(Schedulers.io())
                                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe({ resultEnvelope ->
                                    envelopeList.add(resultEnvelope)
                                    // envelopeIdSize shrinks by one for each envelope that fails
                                    // to load, so the list is complete once every envelope that
                                    // has not failed has been added. Adds and this check run on
                                    // the main thread, so they never overlap.
                                    if (envelopeIdSize == envelopeList.size) {
                                        val toIndex = run {
                                            // Clamps the page end to the number loaded. Example:
                                            // startPosition 10, count 20, 25 envelopes gives
                                            // toIndex 25 and a page of 15.
                                            if (listFilter.startPosition + listFilter.count <= envelopeList.size) {
                                                listFilter.startPosition + listFilter.count
                                            } else {
                                                envelopeList.size
                                            }
                                        }

                                        val requestedEnvelopeList: List<DSEnvelope> = envelopeList.subList(
                                            listFilter.startPosition,
                                            toIndex
                                        )
                                        emitter.onSuccess(requestedEnvelopeList)
                                    }
                                }, { ex ->
                                    envelopeIdSize--
                                    DSMLog.e(TAG, "702 ${ex.message}")
                                })
                        }
                    }, { ex ->
                        emitter.onError(DSEnvelopeException("702", ex.message))
                    })
            }
        } ?: run {
            DSMLog.e(TAG, "Error retrieving envelopeId's from DB")
            return null
        }
    }

    /**
     * Syncs an envelope to the remote server.
     *
     * @return SingleObservable of EnvelopeSyncResponse
     */
    @Throws(DSAuthenticationException::class)
    fun syncEnvelopeSingle(envelope: DSEnvelope): Single<EnvelopeSyncResponse> {
        DSMLog.d(TAG, "Syncing envelope")

        // The read timeout is worked out from the envelope being synced.
        val readTimeOutDuration = EnvelopeUtils.getReadTimeOut(envelope)

        // The authenticated user is read when this method is called, before anyone subscribes.
        val user = AuthUtils.getAuthUser().user
        val envelopeSyncService = EnvelopeSyncService()

        // The upload runs on the io scheduler. With trampoline, the result is handled on that same
        // thread rather than the main thread.
        return Single.create { emitter ->
            envelopeSyncService.createEnvelopeWithSignInitialImage(
                user.accountId,
                envelope,
                readTimeOutDuration
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe(
                    { resultEnvelope ->
                        val responseBodyString = resultEnvelope.string()
                        // The response body is read once as a string and parsed with Gson into an
                        // EnvelopeSyncResponse.
                        emitter.onSuccess(
                            DSMUtils.getGson().fromJson(
                                responseBodyString,
                                EnvelopeSyncResponse::class.java
                            )
                        )
                    },
                    { ex ->
                        DSMLog.e(TAG, ex)
                        emitter.onError(ex)
                    }
                )
        }
    }

    @Throws(DSAuthenticationException::class)
    fun syncRemoteEnvelopeSingle(envelope: DSEnvelope): Single<EnvelopeRecipientUpdateResponse> {
        DSMLog.d(TAG, "Syncing remote envelope")

        // As in syncEnvelopeSingle, the user's account id is read when the method is called.
        val user = AuthUtils.getAuthUser().user
        val envelopeSyncService = EnvelopeSyncService()

        return Single.create { emitter ->
            envelopeSyncService.updateRecipients(
                user.accountId,
                envelope.envelopeId,
                envelope
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe(
                    { responseBody ->
                        responseBody?.string()?.let { responseBodyString ->
                            emitter.onSuccess(
                                DSMUtils.getGson().fromJson(
                                    responseBodyString,
                                    EnvelopeRecipientUpdateResponse::class.java
                                )
                            )
                        } ?: run {
                            // A null body or null body string fails with code "87" instead of
                            // parsing.
                            emitter.onError(
                                DSEnvelopeException(
                                    "87",
                                    "Error syncing envelope and string body is null",
                                    null
                                )
                            )
                        }

                    },
                    { ex ->
                        DSMLog.e(TAG, ex)
                        emitter.onError(ex)
                    }
                )
        }
    }

}
