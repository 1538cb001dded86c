/*
 * Copies a downloaded ConsumerDisclosure's e-sign account id, must-agree flag and agreement into a
 * DSEnvelopeRecipient, caches that recipient under the envelope id and then completes the outer
 * SingleEmitter with the recipient id. The disposable from onSubscribe is registered with the
 * repository and removed on success or failure, and failures reach the emitter with code 703.
 */
package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.ConsumerDisclosure
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 *  Observer after downloading recipient's consumer disclosure.
 *  On downloading data from remote, db is updated for [DSEnvelopeRecipient] with
 *  downloaded consumer disclosure data.
 */
internal class CacheRecipientConsumerDisclosureObserver(
  private val dsEnvelopeRecipient: DSEnvelopeRecipient,
  private val repository: EnvelopeRepository,
  private val envelope: Envelope,
  private val emitter: SingleEmitter<String>
) : SingleObserver<ConsumerDisclosure> {

  var recipientConsumerDisclosureDisposable: Disposable? = null

  override fun onSuccess(consumerDisclosure: ConsumerDisclosure) {
    // Unregistering comes first, so it still happens if a later step in this method throws.
    recipientConsumerDisclosureDisposable?.let {
      repository.removeDisposableFromCompositeDisposable(
        it
      )
    }
    /*
      set accountESignId in recipient data from consumerDisclosureData
      and update it in recipient
    */
    dsEnvelopeRecipient.offlineAttributes?.apply {
      // This is skipped when the recipient has no offline attributes, while the fields below are
      // still set.
      accountESignId = consumerDisclosure.accountEsignId
    }
    // String.toBoolean() gives true only for "true", ignoring case, so any other text gives false
    // and a null flag stays null.
    dsEnvelopeRecipient.mustAgreeToEsign = consumerDisclosure.mustAgreeToEsign?.toBoolean()
    dsEnvelopeRecipient.eSignAgreement = consumerDisclosure.esignAgreement

    repository.cacheDSEnvelopeRecipient(dsEnvelopeRecipient, envelope.envelopeId)
    emitter.onSuccess(dsEnvelopeRecipient.recipientId.toString())
  }

  override fun onSubscribe(disposable: Disposable) {
    recipientConsumerDisclosureDisposable = disposable
    repository.addDisposableToCompositeDisposable(disposable)
  }

  override fun onError(exception: Throwable) {
    // Remove disposable from composite disposable.
    // Already subscribed with onSubscribe() method.
    recipientConsumerDisclosureDisposable?.let {
      repository.removeDisposableFromCompositeDisposable(
        it
      )
    }
    DSMLog.e(
      EnvelopeRepository.TAG, "Error while downloading recipient consumer disclosure $exception"
    )
    emitter.onError(
      DSEnvelopeException(
        "703",
        "Error while downloading recipient consumer disclosure ${exception.message}"
      )
    )
  }
}
