package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 * Listener to handle the request for an envelope by id and results.
 *
 */
interface DSGetEnvelopeListener {

    /**
     * Implement this method to get the DSEnvelope in completion.
     */
    fun onSuccess(envelope: DSEnvelope)

    /**
     * Implement this method to get the DSEnvelopeException in completion after envelope get fails.
     * @param exception DSEnvelopeException
     */
    fun onError(exception: DSEnvelopeException)
}
