package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeDocument
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.models.Document
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeDocumentsService
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.PdfUtils
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

class EnvelopeRepository : IDisposableHandler {
    companion object {
        private val TAG: String = EnvelopeRepository::class.java.simpleName
    }

    private val compositeDisposable = CompositeDisposableHandler()

    /**
     * Downloads Envelope Documents from the API and caches them.
     *
     * If successful, it emits the envelope, or else it emits error.
     *
     * @param envelope
     * @param emitter
     */
    private fun cacheAllEnvelopeDocumentsFromApi(
        envelope: Envelope,
        emitter: SingleEmitter<Envelope>
    ) {
        val dsDocuments = envelope.documents
        // With no documents there is nothing to sign offline, so the envelope is marked FAILED and
        // error 700 is raised without any network call.
        if (dsDocuments.isNullOrEmpty()) {
            updateDbEnvelopeDownloadStatus(
                envelope,
                DownloadStatus.FAILED
            )

            val dsEnvelopeException = DSEnvelopeException(
                "700",
                "No documents are found in the envelope for Offline Signing"
            )
            emitter.onError(dsEnvelopeException)
        } else {

            // A single rail makes the documents download one at a time, in list order, on an io
            // thread.
            Flowable.fromIterable(dsDocuments)
                .parallel(1)
                .runOn(Schedulers.io())
                .map {
                    DSMLog.d(
                        TAG,
                        "Downloading document with envelope: " + envelope.envelopeId + " document: " + it.documentId
                    )
                    // blockingGet holds the rail until this document's Single ends, and an error
                    // there fails the whole list.
                    cacheDocumentSingle(
                        envelope, it
                    ).blockingGet()
                }
                .sequential()
                .toList()
                .observeOn(Schedulers.trampoline())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    DSMLog.d(
                        TAG,
                        "Envelope documents downloaded successfully"
                    )
                    // toList emits only after every document has finished, so success means all of
                    // them were downloaded.
                    emitter.onSuccess(envelope)

                }, { throwable ->
                    DSMLog.e(
                        TAG,
                        "Exception while downloading Envelope documents ${throwable.message}"
                    )

                    // Any single failed document marks the whole envelope FAILED and is reported
                    // as error 700.
                    updateDbEnvelopeDownloadStatus(
                        envelope,
                        DownloadStatus.FAILED
                    )
                    val dsEnvelopeException =
                        DSEnvelopeException(
                            "700",
                            throwable.message
                        )
                    emitter.onError(dsEnvelopeException)
                })
        }
    }

    /**
     * Downloads and Caches the document from the Envelope documents
     * @param envelope
     * @param dsDocument
     */
    private fun cacheDocumentSingle(
        envelope: Envelope,
        dsDocument: DSDocument
    ): Single<String> {

        // The observer is given this emitter and finishes the Single; the catch covers failures
        // while setting up the request, such as reading the auth user.
        return Single.create { emitter ->
            try {
                val envelopeDocumentsService = EnvelopeDocumentsService()
                val authUser = AuthUtils.getAuthUser()

                envelopeDocumentsService
                    .getEnvelopeDocument(
                        authUser.user.accountId,
                        envelope.envelopeId,
                        dsDocument.documentId.toString()
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                        DocumentDownloadObserver(
                            emitter,
                            envelope,
                            authUser,
                            dsDocument,
                            this
                        )
                    )

            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while downloading envelope document $e")
                val dsEnvelopeException =
                    DSEnvelopeException(
                        "700",
                        "Error in downloading envelope document ${e.message}"
                    )
                emitter.onError(dsEnvelopeException)
            }
        }

    }

    /**
     * Caches the document in the files directory of the application and records it in the database
     * @param document
     */
    internal fun cacheEnvelopeDocument(
        envelopeId: String,
        document: Document
    ) {
        val context = DSMCore.getInstance().context
        val byteStream = document.byteStream ?: run {
            DSMLog.e(TAG, "There is no data in the document")
            return
        }
        // Only documents whose type is exactly "pdf" are cached; others are logged and skipped.
        if (document.type != "pdf") {
            DSMLog.e(TAG, "Invalid document type - ${document.type}")
            return
        }

        var fout: FileOutputStream? = null
        try {
            byteStream.let {
                    val cacheDirPath: String? = context.filesDir?.absolutePath
                    if (cacheDirPath == null) {
                        DSMLog.e(TAG, "CacheDirPath is null.")
                    } else {
                        val tempFile: String =
                            "$cacheDirPath/${document.accountId}/${document.templateId}/${document.documentId}/${document.name}.${document.type}"
                        val fileTemp = File(tempFile)
                        // accountId, templateId, documentId and name all come from the document,
                        // so the built path is checked against filesDir before anything is deleted
                        // or created.
                        if (!isInsideDirectory(File(cacheDirPath), fileTemp)) {
                            DSMLog.e(TAG, "Invalid document path - $tempFile")
                            // This return is inside the try, so the finally block still closes
                            // byteStream.
                            return
                        }
                        // Any earlier copy at this path is removed first, so each call writes the
                        // file from scratch.
                        fileTemp.delete()
                        fileTemp.parentFile?.mkdirs() // Create directory if doesn't exists
                        // When PdfUtils accepts the path the bytes are written without encryption;
                        // otherwise the file-encryption preference chooses between DSMSecureFile
                        // and a plain stream.
                        if (PdfUtils.isPDFValid(fileTemp)) {
                            fileTemp.createNewFile()
                            fout = FileOutputStream(fileTemp)
                        } else {
                            if (DSISharedPreferences(context).isFileEncryptionEnabled) {
                                fout = DSMSecureFile.Builder(context, fileTemp)
                                    .build()
                                    .fileOutputStream
                            } else {
                                fileTemp.createNewFile()
                                fout = FileOutputStream(fileTemp)
                            }
                        }
                        val buffer = ByteArray(8 * 1024) // Buffer size 8K
                        var bytesRead: Int
                        // read may fill only part of the buffer, so only bytesRead bytes are
                        // written; -1 marks the end of the stream.
                        while (it.read(buffer).also { bytesRead = it } != -1) {
                            fout?.write(buffer, 0, bytesRead)
                        }
                        fout?.flush() // Flush writer
                        // The uri is set only after every chunk has been copied and flushed, so an
                        // exception in the copy leaves it unset by this call.
                        document.uri = tempFile
                    }
                }
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so the caller gets no signal beyond
            // document.uri.
            e.message?.let { DSMLog.e(TAG, it) }
        } finally {
            // Both streams are closed whether the copy succeeded, failed or returned early inside
            // the try.
            fout?.close()
            byteStream.close()
        }
        //insert the document uri in database
        document.uri?.let {
            // A database row is written only when document.uri holds a value; a missing size is
            // stored as 0.
            val documentDao = DSMDomain.getInstance().docusignDb?.envelopeDocumentDao()
            val dbDocument = DbEnvelopeDocument(
                envelopeId = envelopeId,
                documentId = document.documentId,
                type = null,
                recipientId = null,
                name = document.name,
                order = document.order,
                pages = document.pages,
                size = document.size?.toLong() ?: 0,
                uri = document.uri!!,
                isCached = null
            )
            documentDao?.insertDocument(dbDocument)
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so a name like "../../x" cannot pass
     * the check by spelling alone.
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        // The trailing separator stops a sibling from matching by prefix: with base "/data/files",
        // "/data/files2/a.pdf" is rejected, while "/data/files/a.pdf" passes.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    /**
     * Downloads Consumer Disclosure of all the eligible recipients of the specified Envelope from the API and caches them.
     * It emits error if any exception is encountered while cache consumer disclosures
     * @param envelope
     * @param emitter
     */
    private fun cacheConsumerDisclosureForEligibleRecipients(
        envelope: Envelope,
        emitter: SingleEmitter<Envelope>
    ) {
        try {
            val authUser = AuthUtils.getAuthUser()
            // Only the first list of the returned pair is used, and only those recipients get a
            // disclosure download.
            val recipients: List<DSEnvelopeRecipient> =
                EnvelopeDto().areRecipientsEligibleForOfflineSigning(envelope, authUser.user).first
            // As with documents, recipients are handled one at a time; an empty list still reaches
            // onSuccess through toList.
            Flowable.fromIterable(recipients).parallel(1).runOn(Schedulers.io())
                .map {
                    DSMLog.d(
                        TAG,
                        "Downloading consumerDisclosure with envelope: " + envelope.envelopeId + " document: " + it.recipientId
                    )
                    cacheRecipientConsumerDisclosureSingle(envelope, it).blockingGet()
                }.sequential().toList().observeOn(Schedulers.trampoline())
                .subscribeOn(Schedulers.io()).subscribe({
                    DSMLog.d(
                        TAG, "Envelope Recipients Consumer Disclosure downloaded successfully"
                    )
                    emitter.onSuccess(envelope)
                }, { throwable ->
                    DSMLog.e(
                        TAG,
                        "Exception while downloading Envelope Recipient's Consumer Disclosure ${throwable.message}"
                    )
                    // Disclosure failures also mark the envelope FAILED but use error code 703
                    // instead of 700.
                    updateDbEnvelopeDownloadStatus(
                        envelope,
                        DownloadStatus.FAILED
                    )
                    val dsEnvelopeException = DSEnvelopeException(
                        "703",
                        throwable.message
                    )
                    emitter.onError(dsEnvelopeException)
                })
        } catch (e: Exception) {
            // Synchronous failures, such as reading the auth user or checking eligibility, end the
            // same way as stream errors: FAILED status and error 703.
            DSMLog.e(TAG, "Error while downloading recipient consumer disclosure $e")
            updateDbEnvelopeDownloadStatus(
                envelope,
                DownloadStatus.FAILED
            )
            val dsEnvelopeException =
                DSEnvelopeException(
                    "703",
                    "Error while downloading recipient consumer disclosure $e"
                )
            emitter.onError(dsEnvelopeException)
        }
    }

    /**
     * Downloads and Caches Consumer Disclosure of a particular recipient using its id.
     * It emits error if any exception is encountered while cache consumer disclosure
     * @param envelope
     * @param dsEnvelopeRecipient
     */
    private fun cacheRecipientConsumerDisclosureSingle(
        envelope: Envelope,
        dsEnvelopeRecipient: DSEnvelopeRecipient
    ): Single<String> {
        // RecipientConsumerDisclosureObserver receives this emitter and ends the Single; a setup
        // failure is reported here as 703.
        return Single.create { emitter ->
            try {
                val authUser = AuthUtils.getAuthUser()
                EnvelopeService().getRecipientConsumerDisclosure(
                    authUser.user.accountId,
                    envelope.envelopeId,
                    dsEnvelopeRecipient.recipientId.toString()
                ).subscribeOn(Schedulers.io()).observeOn(Schedulers.trampoline()).subscribe(
                    RecipientConsumerDisclosureObserver(
                        dsEnvelopeRecipient, this, envelope, emitter
                    )
                )
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while downloading recipient consumer disclosure $e")
                val dsEnvelopeException = DSEnvelopeException(
                    "703",
                    "Error while downloading recipient consumer disclosure ${e.message}"
                )
                emitter.onError(dsEnvelopeException)
            }
        }
    }

    /**
     * Adds the received disposable to CompositeDisposable
     *
     * @param disposable
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        // Observers created by this repository receive it as the handler for their subscriptions,
        // and the calls are passed on to compositeDisposable.
        compositeDisposable.addDisposableToCompositeDisposable(disposable)
    }

    /**
     * Removes the received disposable from CompositeDisposable
     *
     * @param disposable
     */
    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return compositeDisposable.removeDisposableFromCompositeDisposable(disposable)
    }

    /**
     * Clears all disposables from the CompositeDisposable
     */
    override fun clearAllDisposables() {
        compositeDisposable.clearAllDisposables()
    }

}
