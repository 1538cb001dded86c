/*
 * Receives the body of a downloaded envelope document, wraps its byte stream with envelope,
 * account and document metadata into a Document, caches it through the repository and then
 * completes the outer SingleEmitter with the document id. Its disposable is registered with the
 * repository on subscribe and removed again in either terminal callback.
 */
package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.models.AuthUser
import com.dalvoza.androidsdk.domain.models.Document
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody

/**
 * Observer after completing download of a document.
 * On completing download operation, document is cached in the repository.
 */
internal class CacheDocumentSingleObserver(
  private val emitter: SingleEmitter<String>,
  private val envelope: Envelope,
  private val authUser: AuthUser,
  private val dsDocument: DSDocument,
  private val repository: EnvelopeRepository
) : SingleObserver<ResponseBody> {
  /**
   * Null until onSubscribe runs; the callbacks use it to unregister that same disposable, and skip
   * that step if it was never set.
   */
  var envelopeDocumentDisposable: Disposable? = null

  override fun onSuccess(documentData: ResponseBody) {
    val stream = documentData.byteStream()
    if (stream == null) {
      val errorMessage = "There is no data in the document"
      DSMLog.e(EnvelopeRepository.TAG, errorMessage)
      emitter.onError(DSEnvelopeException("700", errorMessage))
    }

    // A null page count or order becomes 0, and contentLength() is -1 when the size is unknown; a
    // content type of application/pdf yields the subtype pdf.
    val document =
      Document(
        envelope.envelopeId,
        authUser.user.accountId,
        dsDocument.documentId,
        dsDocument.name,
        dsDocument.pages ?: 0,
        dsDocument.order ?: 0,
        stream,
        documentData.contentLength(),
        documentData.contentType()?.subtype(),
        null
      )

    // Caching runs before the emitter succeeds, so the cache call has returned by the time a
    // subscriber receives the document id.
    repository.cacheEnvelopeDocument(envelope.envelopeId, document)

    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.
    envelopeDocumentDisposable?.let { repository.removeDisposableFromCompositeDisposable(it) }
    emitter.onSuccess(dsDocument.documentId.toString())
  }

  override fun onSubscribe(disposable: Disposable) {
    envelopeDocumentDisposable = disposable
    repository.addDisposableToCompositeDisposable(disposable)
  }

  /**
   * Every failure is rewrapped with code 700, and a null exception message shows up as the text
   * null.
   */
  override fun onError(exception: Throwable) {
    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.
    envelopeDocumentDisposable?.let { repository.removeDisposableFromCompositeDisposable(it) }
    DSMLog.e(EnvelopeRepository.TAG, exception)
    emitter.onError(
      DSEnvelopeException(
        "700",
        "Error in downloading envelope document ${exception.message}"
      )
    )
  }
}
