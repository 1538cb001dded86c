package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.Envelope
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Observer after retrieving envelope details.
 */
internal class FetchEnvelopeObserver(
  private val emitter: SingleEmitter<Envelope>,
  private val repository: EnvelopeRepository
) : SingleObserver<Envelope> {

  /**
   * Registered in onSubscribe and removed from the repository's composite disposable on success or
   * error.
   */
  var envelopeDisposable: Disposable? = null

  override fun onSuccess(envelope: Envelope) {
    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.
    envelopeDisposable?.let {
      repository.removeDisposableFromCompositeDisposable(it)
    }

    // The fetched envelope is passed to the emitter unchanged.
    emitter.onSuccess(envelope)
  }

  override fun onSubscribe(disposable: Disposable) {
    envelopeDisposable = disposable
    repository.addDisposableToCompositeDisposable(disposable)
  }

  override fun onError(exception: Throwable) {
    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.
    envelopeDisposable?.let {
      repository.removeDisposableFromCompositeDisposable(it)
    }

    // Reported as code "401". The message is null when the cause carries none.
    emitter.onError(
      DSEnvelopeException(
        "401",
        exception.message
      )
    )
  }
}
