package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSSigningException

/**
 * Listener used to let a user sign a DSEnvelope object online.
 *
 */
interface DSOnlineSigningListener {

    /**
     * Implement this method if envelope signing is cancelled.
     * @param envelopeId envelope ID of cancelled envelope.
     * @param recipientId recipient ID of cancelled envelope.
     */
    fun onCancel(envelopeId: String, recipientId: String)

    /**
     * Implement this method to get the DSSigningException if signing failed.
     * @param envelopeId envelope ID of failed envelope.
     * @param exception DSSigningException
     */
    fun onError(envelopeId: String?, exception: DSSigningException)

    /**
     * Implement this method if envelope signing is successful.
     * @param envelopeId Envelope ID of successfully signed envelope.
     */
    fun onSuccess(envelopeId: String)

    /**
     * @description Implement this method for knowing when signing starts on an envelope Object.
     * @param envelopeId Envelope ID of started-signing envelope.
     */
    fun onStart(envelopeId: String)

    /**
     * @description Implement this method for knowing when one signer signing is success in batch mode (not last recipient).
     * @param envelopeId Envelope ID of started-signing envelope.
     * @param recipientId recipient ID of successful signing.
     */
    fun onRecipientSigningSuccess(envelopeId: String, recipientId: String)

    /**
     * @description Implement this method for knowing when one signer signing is failed in batch mode.
     * @param envelopeId Envelope ID of failed signing.
     * @param recipientId recipient ID of failed signing.
     * @param exception DSSigningException.
     */
    fun onRecipientSigningError(envelopeId: String, recipientId: String, exception: DSSigningException)
}
