package com.dalvoza.androidsdk.domain.db.repository

import android.graphics.Bitmap
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.models.DbEnvelope
import com.dalvoza.androidsdk.domain.models.Document
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeCustomService
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeDocumentsService
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.PdfUtils
import com.dalvoza.esign.model.UserSignature
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * This handles envelope document, signature and offline-cache operations. Each operation reports
 * failures as DSEnvelopeException with its own code: 31 document, 33 signature, 34 initials, 35
 * signature read. It passes itself to observers as the IDisposableHandler.
 */
class EnvelopeRepository : IDisposableHandler {
    /**
     * This function handles all the operations involved in downloading a combined document
     * and storing its path in the Envelopes table
     *
     */
    private fun downloadCombinedDocument(
        envelope: com.dalvoza.esign.model.Envelope,
        update: Boolean,
        emitter: SingleEmitter<String>
    ) {
        // This catches only exceptions thrown while building and subscribing, such as having no
        // authenticated user. Later failures reach CombinedDocumentObserver instead.
        try {
            val user = AuthUtils.getAuthUser().user
            val service = EnvelopeDocumentsService()

            val allObservable =
                service.getEnvelopeCombinedDocument(user.accountId, envelope.envelopeId)
                    .subscribeOn(Schedulers.io())

            allObservable
                .flatMap { responseBody: ResponseBody ->
                    val inputStream = responseBody.byteStream()
                    if (inputStream == null) {
                        DSMLog.e(TAG, "There is no data in the combined document")
                        // This Single never emits success or error, so the caller's emitter gets
                        // no result when the body has no stream.
                        return@flatMap Single.create<String> { }
                    } else {
                        return@flatMap getDocumentFromInputStreamSingle(
                            Document(
                                envelope.envelopeId,
                                user.accountId,
                                UUID.randomUUID().toString(),
                                CombinedDocObj.COMBINED_NAME,
                                0,
                                0,
                                inputStream,
                                responseBody.contentLength(),
                                responseBody.contentType()?.subtype(),
                                null
                            ),
                            envelope,
                            update
                        )
                    }
                }
                .observeOn(Schedulers.trampoline())
                .subscribe(CombinedDocumentObserver(emitter, this))
        } catch (e: Exception) {
            DSMLog.e(TAG, "Error while downloading envelope combined document $e")
            emitter.onError(
                DSEnvelopeException(
                    "31",
                    e.message
                )
            )
        }
    }

    /**
     * This function returns a Single for downloading and saving a document to the file system. This single is in charge of saving the document
     * path in the Envelopes table.
     *
     * @property document used to store document data including byte stream
     * @property envelope used in creation of envelope document
     * @property update used to check whether to create or update an envelope
     * @return Single<String> that will be resolved when success downloading the pdf file
     */
    internal fun getDocumentFromInputStreamSingle(
        document: Document,
        envelope: com.dalvoza.esign.model.Envelope,
        update: Boolean?
    ): Single<String> {
        return Single.create<String> { emitter: SingleEmitter<String> ->
            val context = DSMCore.getInstance().context
            // With no byte stream there is nothing to copy, so this fails with code 31 and stops.
            val inputStream = document.byteStream ?: with(DSMLog) {
                e(
                    TAG,
                    "Error in Downloading Document"
                )
                emitter.onError(
                    DSEnvelopeException(
                        "31",
                        "Error in Downloading Document"
                    )
                )
                return@create
            }
            // The match is exact and case-sensitive. A null type, or "PDF", is rejected before any
            // file is touched.
            if (document.type != "pdf") {
                DSMLog.e(TAG, "Invalid document type")
                emitter.onError(
                    DSEnvelopeException(
                        "31",
                        "Invalid document type"
                    )
                )
                return@create
            }

            var fos: FileOutputStream? = null
            try {
                // This is the app's private files directory, not the cache directory, so the
                // system does not purge it under storage pressure.
                val cacheDirPath = context.filesDir?.absolutePath
                if (cacheDirPath != null) {
                    // Example: "<filesDir>/<accountId>/<templateId>/<name>.pdf". The extension is
                    // always pdf because of the check above.
                    val documentPath =
                        cacheDirPath + "/" + document.accountId + "/" + document.templateId + "/" + document.name + "." + document.type
                    val fileUpload = File(documentPath)

                    // The old file is removed first so a shorter download cannot leave stale bytes
                    // at the end. mkdirs then creates the account and template folders.
                    fileUpload.delete()
                    fileUpload.parentFile?.mkdirs()

                    if (PdfUtils.isPDFValid(fileUpload)) {
                        // file NOT encrypted, store plain
                        fileUpload.createNewFile()
                        fos = fileUpload.outputStream()
                    } else if (DSISharedPreferences(context).isFileEncryptionEnabled) {
                        // file encryption enabled, store encrypted
                        val secureFile = DSMSecureFile.Builder(
                            context,
                            fileUpload
                        ).build()
                        fos = secureFile.fileOutputStream
                    } else {
                        // file encryption disabled, store plain
                        fileUpload.createNewFile()
                        fos = fileUpload.outputStream()
                    }

                    // The stream is copied in 8 KB chunks. read returns -1 only at end of stream,
                    // which ends the loop.
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    do {
                        bytesRead = inputStream.read(buffer)
                        if (bytesRead != -1 && fos != null) {
                            fos!!.write(buffer, 0, bytesRead)
                        }
                    } while (bytesRead != -1)

                    //flush OutputStream to write any buffered data to file
                    fos?.flush()
                    // This is set before the row is built because documentsUri reads it.
                    document.uri = documentPath

                    // If the database is null, no row is written, yet success is still emitted
                    // with the path.
                    val db = DSMDomain.getInstance().docusignDb
                    val dao = db?.envelopeDao()

                    val dbEnvelope = DbEnvelope(
                        envelope.envelopeId,
                        status = EnvelopeStatus.getStatus(envelope.status.toString()),
                        documentsUri = document.uri,
                        shouldUpdateDocuments = true,
                        brandId = envelope.brandId,
                        sharedAccess = envelope.envelopeIdStamping?.toBoolean()
                    )

                    // A null update skips the database write entirely, but the file is still
                    // written and its path still emitted.
                    update?.let {
                        if (it) {
                            //update the envelope
                            dao?.updateEnvelope(dbEnvelope)
                        } else {
                            //create a new Envelope
                            dao?.insertEnvelope(dbEnvelope)
                        }
                    }

                    // Success is emitted only after the row is written, so a subscriber can read
                    // the stored documentsUri at once.
                    emitter.onSuccess(documentPath)
                } else {
                    DSMLog.e(TAG, "CacheDirPath is null")
                    emitter.onError(
                        DSEnvelopeException(
                            "31",
                            "CacheDirPath is null"
                        )
                    )
                }

            } catch (e: Exception) {
                // A generic message is used when the exception carries none, so the error never
                // has a null message.
                val errorMsg = e.message ?: "Error in Downloading Document"
                if (e.message != null) {
                    DSMLog.e(TAG, e.message.toString())
                }
                emitter.onError(
                    DSEnvelopeException(
                        "31",
                        errorMsg
                    )
                )
            } finally {
                // The output is closed on success and on failure after the try begins, so an
                // encrypted stream is finalized either way.
                fos?.close()
                inputStream.close()
            }
        }
    }

    /**
     * This function retrieves the combined document for an envelope with a completed status.
     *
     * @property envelopeId
     * @property update
     * @return Single<String> that will be resolved when success downloading the pdf file
     */
    fun getCompletedEnvelopeCombinedDocumentSingle(
        envelopeId: String,
        update: Boolean
    ): Single<String> {
        var isCompletedEnvelope = false
        return getEnvelopeLiteSingle(envelopeId).flatMap { eLiteApiResp ->
            if (EnvelopeStatus.COMPLETED.toString()
                    .equals(eLiteApiResp.status, ignoreCase = true)
            ) {
                isCompletedEnvelope = true
                downloadEnvelopeCombinedDocumentSingle(eLiteApiResp, update)
            } else {
                // For any status other than completed, this Single never emits, so subscribers get
                // neither a path nor an error.
                Single.create<String> {
                    //Do nothing as not eligible to download
                }
            }
        }
    }

    /**
     * This function sets the recipients signature image
     *
     * @property envelopeId
     * @property recipientId
     * @property image
     * @return Completable
     */
    fun setRecipientSignature(
        envelopeId: String,
        recipientId: String,
        image: Bitmap
    ): Completable {
        // The upload runs on io and its outcome is passed to RecipientSignatureObserver.
        // Synchronous failures here map to code 33.
        return Completable.create { emitter ->
            try {
                val user = AuthUtils.getAuthUser().user
                val service = EnvelopeCustomService()
                service.setRecipientSignatureImage(
                    user.accountId,
                    envelopeId,
                    recipientId,
                    image
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(RecipientSignatureObserver(emitter, this))
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while uploading recipient initials image: $e")
                emitter.onError(
                    DSEnvelopeException(
                        "33",
                        e.message
                    )
                )
            }
        }
    }

    /**
     * This function sets the recipients initials image
     *
     * @property envelopeId
     * @property recipientId
     * @property image
     * @return Completable
     */
    fun setRecipientInitials(
        envelopeId: String,
        recipientId: String,
        image: Bitmap
    ): Completable {
        return Completable.create { emitter ->
            try {
                val user = AuthUtils.getAuthUser().user
                val service = EnvelopeCustomService()
                // This forwards completion and wraps every upload error as code 34, which matches
                // the synchronous failure path below.
                val dispObserver = object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        emitter.onComplete()
                    }

                    override fun onError(exception: Throwable) {
                        emitter.onError(
                            DSEnvelopeException(
                                "34",
                                exception.message
                            )
                        )
                    }
                }

                service.setRecipientInitialsImage(
                    user.accountId,
                    envelopeId,
                    recipientId,
                    image
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribeWith(dispObserver)
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while uploading recipient initials image: $e")
                emitter.onError(
                    DSEnvelopeException(
                        "34",
                        e.message
                    )
                )
            }
        }
    }

    /**
     * This function gets the recipient's e-signature/digital signature
     *
     * @property envelopeId
     * @property recipientId
     * @return Single<UserSignature> of which will be resolved when success with the status of
     * the getting the recipient's e-signature/digital signature
     */
    fun getRecipientSignature(
        envelopeId: String,
        recipientId: String
    ): Single<UserSignature> {
        // Both the async error and the synchronous failure are reported as code 35.
        return Single.create { emitter ->
            try {
                val user = AuthUtils.getAuthUser().user
                val service = EnvelopeService()
                service.getRecipientSignature(user.accountId, envelopeId, recipientId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                        { userSignature ->
                            emitter.onSuccess(
                                userSignature
                            )
                        },
                        { throwable ->
                            emitter.onError(
                                DSEnvelopeException(
                                    "35",
                                    throwable.message
                                )
                            )
                        }
                    )
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while retrieving recipient signature: $e")
                emitter.onError(
                    DSEnvelopeException(
                        "35",
                        e.message
                    )
                )

            }
        }
    }

    /**
     * This function caches the envelope and relevant data for offline signing
     *
     * @param envelope
     * @return Single<Envelope>
     */
    fun cacheEnvelopeForOfflineSigning(envelope: Envelope): Single<Envelope> {
        // These three caching calls run at once, each time this method is called, even if the
        // result is never subscribed. Only the document download waits for subscription.
        cacheDSEnvelopeFromApi(envelope, true)
        cacheDSEnvelopeRecipients(envelope.recipients, envelope.envelopeId)
        cacheDSCustomFields(envelope.customFields, envelope.envelopeId)
        // The document download starts only on subscribe, and each new subscription downloads
        // again.
        return Single.create { emitter ->
            cacheAllEnvelopeDocumentsFromApi(
                envelope,
                emitter
            )
        }
    }

    /**
     * This function caches all eligible recipients consumer disclosure for offline signing
     *
     * @param envelope
     * @return Single<Envelope>
     */
    fun cacheAllEligibleRecipientsConsumerDisclosureForOfflineSigning(envelope: Envelope): Single<Envelope> {
        // Nothing runs until subscribe. The emitter is passed through so that method decides when
        // to signal.
        return Single.create { emitter ->
            cacheEligibleRecipientsConsumerDisclosure(
                envelope,
                emitter
            )
        }
    }

    companion object {
        private val TAG = EnvelopeRepository::class.java.simpleName
    }
}

/**
 * This is the document name used when saving an envelope's combined document.
 */
private object CombinedDocObj {
    const val COMBINED_NAME = "combined"
}
