package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException

/**
 *  Listener to handle events during getting public caching envelopes.
 *  Fetch the cached envelope.
 *
 */
interface DSGetCachedEnvelopeListener {
    /**
     * Implement this method to get the DSEnvelope in completion.
     * @param envelope DSEnvelope model
     */
    @Throws(DSMException::class, DSAuthenticationException::class, DocuSignNotInitializedException::class)
    fun onComplete(envelope: DSEnvelope)

    /**
     * Implement this method to get the DSEnvelopeException in completion after getting cached envelope fails.
     * @param exception DSEnvelopeException
     */
    fun onError(exception: DSEnvelopeException)
}
