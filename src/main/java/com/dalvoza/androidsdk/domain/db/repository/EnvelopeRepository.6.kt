package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeDao
import com.dalvoza.androidsdk.domain.db.models.DbEnvelope
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.domain.models.EnvelopeFilter
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeCreateResponse
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeRecipientUpdateResponse
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeCreateService
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeService
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeSyncService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSSyncException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.SyncStatus
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Each public method returns a cold Single, so no request or database write happens until it is
 * subscribed. Requests run on the io scheduler, and trampoline delivers their results on that same
 * thread.
 */
class EnvelopeRepository : IDisposableHandler {

    companion object {
        private val TAG = EnvelopeRepository::class.java.simpleName
    }

    /**
     *  This function used to process and handle the response while updating the offline envelope to the server,
     *  based on the response success and failure we notify the callbacks.
     */
    private fun syncRemoteEnvelopeSingle(
        envelope: DSEnvelope,
        loggedInUser: DSUser,
        updateValue: Int
        ): Single<EnvelopeRecipientUpdateResponse> {
        // A new service is made for each call, and it is captured by the Single built below.
        val envelopeSyncService = EnvelopeSyncService()

        // The parse and error check run on the io thread that received the reply. A Gson parse
        // failure thrown in this handler does not reach the error callback below.
        return Single.create { emitter ->
            envelopeSyncService.updateEnvelopeWithRecipientAndTabs(
                loggedInUser.accountId,
                envelope,
                updateValue
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe({ response ->
                    val recipientUpdateResponse: EnvelopeRecipientUpdateResponse =
                        DSMUtils.getGson().fromJson(
                            response.string(),
                            EnvelopeRecipientUpdateResponse::class.java
                        )
                    // A reply that parses fine can still carry errors for single recipients. The
                    // first such error fails the whole Single, even if other recipients were
                    // updated.
                    val responseError = isError(recipientUpdateResponse)
                    if (responseError != null) {
                        (emitter as? SingleEmitter<EnvelopeRecipientUpdateResponse>)?.onError(
                            responseError
                        )
                    } else {
                        (emitter as? SingleEmitter<EnvelopeRecipientUpdateResponse>)?.onSuccess(
                            recipientUpdateResponse
                        )
                    }
                }, { error ->
                    DSMLog.e(TAG, error)
                    (emitter as? SingleEmitter<EnvelopeRecipientUpdateResponse>)?.onError(error)
                })
        }
    }

    /**
     * Returns a [DSSyncException] for the first recipient update result carrying an error code, or null.
     */
    private fun isError(recipientUpdateResponse: EnvelopeRecipientUpdateResponse): DSSyncException? {
        // A reply with no result list counts as no error.
        recipientUpdateResponse.recipientUpdateResults?.forEach { results ->
            if (results.errorDetails?.errorCode != null)
                // A null part joins into the text as "null". For example, message "Bad tab" with
                // no tab error gives "Bad tab null".
                return DSSyncException(results.errorDetails.errorCode, results.errorDetails.errorMessage+" "+results.errorFromTabs)
        }
        return null
    }

    /**
     * [EnvelopeService] Returns a [Single] containing the envelope fetched from the server for the given
     * [envelopeId] and [envelopeFilter]. This is a rx Java implementation.
     **/
    fun fetchEnvelopeSingle(
        envelopeId: String,
        envelopeFilter: EnvelopeFilter?=null
    ): Single<com.dalvoza.esign.model.Envelope> =
        Single.create { emitter ->
            try {
                // With no filter given, all four flags are true. getEnvelopeLiteSingle passes null
                // instead.
                val envelopeFilter = envelopeFilter ?: EnvelopeFilter(true, true, true, true)
                EnvelopeService()
                    .getEnvelope(
                        AuthUtils.getAuthUser().user.accountId,
                        envelopeId,
                        envelopeFilter
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                        object : SingleObserver<com.dalvoza.esign.model.Envelope> {
                            // The inner Disposable is not kept, so this observer only forwards the
                            // result.
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onSuccess(envelope: com.dalvoza.esign.model.Envelope) {
                                emitter.onSuccess(envelope)
                            }

                            override fun onError(e: Throwable) {
                                DSMLog.e(TAG, e)
                                emitter.onError(e)
                            }
                        }
                    )
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while fetching the envelope $e")
                emitter.onError(DSEnvelopeException(null, e.message))
            }
        }

    /**
     * This method is used to cache Envelope info fetched from server API's
     */
    fun cacheEnvelopeFromApiSingle(
        envelope: Envelope,
    ): Single<String> = Single.create { emitter ->
        try {
            // The caching below runs at once on the subscribing thread. Any exception from the
            // database writes reaches the catch and is passed on through onError.
            EnvelopeRepository().cacheEnvelopeFromApi(envelope = envelope)
            emitter.onSuccess(envelope.envelopeId)
        } catch (e: Exception) {
            DSMLog.e(TAG, e)
            emitter.onError(e)
        }
    }

    /**
     * The envelope row is written first, then its documents and recipients, all keyed by the same
     * envelopeId.
     */
    private fun cacheEnvelopeFromApi(envelope: Envelope) {
        cacheDSEnvelopeFromApi(envelope = envelope)
        cacheDSEnvelopeDocument(envelope.documents, envelope.envelopeId, false)
        cacheDSEnvelopeRecipients(
            envelopeRecipients = envelope.recipients,
            envelopeId = envelope.envelopeId
        )
    }

    private fun cacheDSEnvelopeFromApi(
        envelope: Envelope,
        offlineSigning: Boolean = false
    ) {
        // With no database, the DAO is null and the insert is skipped without raising an error.
        // The caller still gets onSuccess.
        val envelopeDao: EnvelopeDao? =
            DSMDomain.getInstance().docusignDb?.envelopeDao()

        // The only caller passes offlineSigning as false, so rows cached here always get
        // DownloadStatus.DEFAULT, SyncStatus.DEFAULT and isActive true.
        val dbEnvelope = DbEnvelope(
            envelopeId = envelope.envelopeId,
            localCreatedDate = DSMDateUtils.getDate(envelope.createdDateTime),
            documentsUri = envelope.documentsUri,
            downloadStatus = if (offlineSigning) DownloadStatus.DOWNLOADING else DownloadStatus.DEFAULT,
            emailBlurb = envelope.emailBlurb,
            lastStatusChangedDateTime = envelope.emailSubject,
            syncStatus = SyncStatus.DEFAULT,
            envelopeIdStamping = envelope.envelopeIdStamping,
            is21CFRPart11 = envelope.is21CFRPart11.toBoolean(),
            signerCanSignOnMobile = envelope.signerCanSignOnMobile,
            senderUserId = envelope.senderUserId,
            senderEmail = envelope.senderEmail,
            senderUserName = envelope.senderName,
            isActive = true,
            status = envelope.status,
            subject = envelope.emailSubject,
            brandId = envelope.brandId
        )

        envelopeDao?.insertEnvelope(dbEnvelope)
    }

    /**
     * [EnvelopeCreateService] Returns a [Single] containing the response of creating an envelope
     * from the template with the given [templateId]. This is a rx Java implementation.
     **/
    fun createEnvelopeFromTemplateSingle(
        templateId: String,
        envelope: DSEnvelope
    ): Single<EnvelopeCreateResponse> {

        // The user is read when the Single is built, not when it is subscribed. A Single built
        // before sign-in still fails after sign-in, and a failed lookup becomes null here instead
        // of being thrown.
        val currentUser = try {
            AuthUtils.getAuthUser().user
        } catch (e: Exception) {
            null
        }
        val envelopeCreateService = EnvelopeCreateService()

        return Single.create { emitter ->
            if (currentUser == null) {
                DSMLog.e(TAG, "Logged in user is null")
                (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(
                    DSSigningException(
                        "Unable to create envelope from template"
                    )
                )
                // Returning here keeps the request from being sent once the emitter has failed.
                return@create
            }
            envelopeCreateService.createEnvelopeFromTemplate(
                currentUser.accountId,
                templateId,
                envelope
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe({ response ->
                    if (response != null) {
                        // The body is read as text and parsed with the shared Gson instance.
                        // response.string() can be read only once.
                        val createEnvelopeResponse =
                            DSMUtils.getGson().fromJson(
                                response.string(),
                                EnvelopeCreateResponse::class.java
                            )
                        (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onSuccess(
                            createEnvelopeResponse
                        )
                    } else
                        (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(
                            DSTemplateException(
                                "Unable to create envelope from template"
                            )
                        )
                }, { error ->
                    DSMLog.e(TAG, error)
                    (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(error)
                })
        }
    }

    /**
     * Creates an envelope on the server from the given local [DSEnvelope].
     **/
    fun createEnvelopeFromLocalEnvelopeSingle(
        envelope: DSEnvelope
    ): Single<EnvelopeCreateResponse> {
        val currentUser = try {
            AuthUtils.getAuthUser().user
        } catch (e: Exception) {
            null
        }
        val envelopeCreateService = EnvelopeCreateService()

        return Single.create { emitter ->
            if (currentUser == null) {
                DSMLog.e(TAG, "Logged in user is null")
                (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(
                    DSSigningException(
                        "Unable to create envelope from local envelope"
                    )
                )
                return@create
            }

            // Unlike the template path, this call also passes a read timeout derived from the
            // envelope.
            envelopeCreateService.createEnvelopeFromLocalEnvelope(
                currentUser.accountId,
                EnvelopeUtils.getReadTimeOut(envelope),
                envelope
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe({ response ->
                    if (response != null) {
                        val createEnvelopeResponse =
                            DSMUtils.getGson().fromJson(
                                response.string(),
                                EnvelopeCreateResponse::class.java
                            )
                        (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onSuccess(
                            createEnvelopeResponse
                        )
                    } else
                        (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(
                            DSSigningException(
                                "Unable to create envelope from local envelope"
                            )
                        )
                }, { error ->
                    DSMLog.e(TAG, error)
                    (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(error)
                })
        }
    }

    /**
     * Returns the envelope corresponding to the provided [envelopeId], fetched from the server
     * without a filter, by RxJava.
     */
    fun getEnvelopeLiteSingle(envelopeId: String): Single<com.dalvoza.esign.model.Envelope> =
        Single.create { emitter ->
            try {
                val currentUser = AuthUtils.getAuthUser().user
                // A null filter is passed, so the server's default envelope fields are returned.
                EnvelopeService().getEnvelope(currentUser.accountId, envelopeId, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                        object : SingleObserver<com.dalvoza.esign.model.Envelope> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onSuccess(envelope: com.dalvoza.esign.model.Envelope) {
                                emitter.onSuccess(envelope)
                            }

                            override fun onError(e: Throwable) {
                                DSMLog.e(TAG, e)
                                emitter.onError(e)
                            }
                        }
                    )
            } catch (e: Exception) {
                // Setup failures here carry the fixed code "32", while fetchEnvelopeSingle uses a
                // null code.
                DSMLog.e(TAG, "Error while getting the envelope status $e")
                emitter.onError(
                    DSEnvelopeException("32", e.message)
                )
            }
        }

    /**
     * Download the Docusign envelope combined document for an envelope corresponding to the envelope and returns
     * the accurate mediaFilePath by RxJava.
     **/
    fun downloadEnvelopeCombinedDocumentSingle(
        envelope: com.dalvoza.esign.model.Envelope,
        update: Boolean
    ) : Single<String> =
        Single.create { emitter ->
            emitCombinedDocumentDownload(
                envelope,
                this,
                update,
                emitter
            )
        }
}
