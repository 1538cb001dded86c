package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.Envelope
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/** Observer after fetching envelope lite details */
internal class GetEnvelopeLiteObserver
constructor(
  private val emitter: SingleEmitter<Envelope>,
  private val repository: EnvelopeRepository
) : SingleObserver<Envelope> {

  // Registered in onSubscribe and removed from the repository's composite disposable on success or
  // error.
  var envelopeStatusDisposable: Disposable? = null
  override fun onSuccess(envelope: Envelope) {
    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.

    envelopeStatusDisposable?.let {
      repository.removeDisposableFromCompositeDisposable(it)
    }

    // The lite envelope is forwarded unchanged.
    emitter.onSuccess(envelope)
  }

  override fun onSubscribe(disposable: Disposable) {
    envelopeStatusDisposable = disposable
    repository.addDisposableToCompositeDisposable(disposable)
  }

  override fun onError(exception: Throwable) {

    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.
    envelopeStatusDisposable?.let {
      repository.removeDisposableFromCompositeDisposable(it)
    }

    // Reported as code "32". The message is null when the cause carries none.
    emitter.onError(
      DSEnvelopeException(
        "32",
        exception.message
      )
    )
  }
}
