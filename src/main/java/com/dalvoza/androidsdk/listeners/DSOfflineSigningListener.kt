package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSSigningException

/**
 * Listener used to let a user sign a DSEnvelope object offline.
 *
 */
interface DSOfflineSigningListener {
    /**
     * Implement this method if envelope signing is successful.
     * @param envelopeId Envelope ID of successfully signed envelope.
     */
    fun onSuccess(envelopeId: String)

    /**
     * Implement this method if envelope signing is cancelled.
     * @param envelopeId Envelope ID of cancelled envelope.
     */
    fun onCancel(envelopeId: String)

    /**
     * Implement this method if envelope signing is not completed due to some error. (i.e., Device storage memory not sufficient etc.)
     * @param exception exception returned by API.
     */
    fun onError(exception: DSSigningException)
}
