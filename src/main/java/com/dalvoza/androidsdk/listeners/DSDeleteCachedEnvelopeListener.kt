package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 * Listener to handle events during removing cache of the envelope.
 *
 */
interface DSDeleteCachedEnvelopeListener {

    /**
     * Implement this method to get the envelope ID if successfully removed cache of the envelope.
     * @param envelopeId envelope ID
     */
    @Throws(DSMCoreException::class)
    fun onSuccess(envelopeId: String)

    /**
     * Implement this method to get the DSEnvelopeException in completion after removing cache of the envelope fails.
     * @param exception DSEnvelopeException
     */
    fun onError(exception: DSEnvelopeException)
}
