package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 * Listener to handle the request for a envelope list and results.
 *
 */
interface DSGetEnvelopeListListener {

    /**
     * Implement this method to get the list of DSEnvelope in completion.
     */
    fun onSuccess(envelopes: List<DSEnvelope>)

    /**
     * Implement this method to get the DSEnvelopeException in completion after envelope get list fails.
     * @param exception DSEnvelopeException
     */
    fun onError(exception: DSEnvelopeException)
}
