package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 * Listener for composing and sending an envelope. onSuccess still delivers an envelope ID when
 * isEnvelopeSent is false.
 */
interface DSComposeAndSendEnvelopeListener {

    /**
     * Implement this method to get the envelopeId on sending the envelope successful.
     * @param envelopeId envelope ID.
     * @param isEnvelopeSent TRUE if envelope is sent successfully, otherwise FALSE.
     */
    fun onSuccess(envelopeId: String, isEnvelopeSent: Boolean)

    /**
     * Implement this method to get the exception if send envelope fails.
     * @param exception [DSEnvelopeException]
     */
    fun onError(exception: DSEnvelopeException)
}
