/*
 * Passes the path of a downloaded combined envelope document straight to the outer SingleEmitter,
 * registering its disposable with the repository on subscribe and removing it again in either
 * terminal callback.
 */
package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Observer after downloading envelope combined document.
 */

internal class DownloadEnvelopeCombinedDocumentObserver(
  private val emitter: SingleEmitter<String>,
  private val repository: EnvelopeRepository
) :
  SingleObserver<String> {

  /**
   * Null until onSubscribe runs; both callbacks skip unregistering if it was never set.
   */
  var envelopeDocumentDisposable: Disposable? = null

  override fun onSuccess(documentPath: String) {
    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.
    envelopeDocumentDisposable?.let { repository.removeDisposableFromCompositeDisposable(it) }
    emitter.onSuccess(documentPath)
  }

  override fun onSubscribe(disposable: Disposable) {
    envelopeDocumentDisposable = disposable
    repository.addDisposableToCompositeDisposable(disposable)
  }

  override fun onError(exception: Throwable) {
    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.
    envelopeDocumentDisposable?.let { repository.removeDisposableFromCompositeDisposable(it) }
    // Falls back to a fixed message when the exception has none, so neither the log line nor the
    // code 31 exception carries a null message.
    val errorMessage = exception.message ?: "Error in Downloading Document"
    DSMLog.e(EnvelopeRepository.TAG, errorMessage)
    emitter.onError(
      DSEnvelopeException(
        "31",
        errorMessage
      )
    )
  }
}
