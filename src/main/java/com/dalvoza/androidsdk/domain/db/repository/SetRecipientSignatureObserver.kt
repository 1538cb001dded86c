/*
 * Forwards completion or failure of an upstream Completable to the outer CompletableEmitter,
 * keeping the disposable registered with the repository while it runs and unregistering it before
 * either result is passed on.
 */
package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableObserver
import io.reactivex.disposables.Disposable

internal class SetRecipientSignatureObserver(
  private val emitter: CompletableEmitter,
  private val repository: EnvelopeRepository
) : CompletableObserver {

  var recipientSignatureDisposable: Disposable? = null

  override fun onComplete() {
    recipientSignatureDisposable?.let {
      repository.removeDisposableFromCompositeDisposable(it)
    }
    emitter.onComplete()
  }

  override fun onSubscribe(disposable: Disposable) {
    recipientSignatureDisposable = disposable
    repository.addDisposableToCompositeDisposable(disposable)
  }

  /**
   * Errors are rewrapped with code 33 and the original message, which may be null.
   */
  override fun onError(exception: Throwable) {
    recipientSignatureDisposable?.let {
      repository.removeDisposableFromCompositeDisposable(it)
    }
    emitter.onError(
      DSEnvelopeException(
        "33", exception.message
      )
    )
  }
}
