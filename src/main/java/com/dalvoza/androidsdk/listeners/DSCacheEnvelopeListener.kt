package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 *  Listener to handle events during caching of envelope.
 *
 */
interface DSCacheEnvelopeListener {

    /**
     * Implement this method to know when current envelope caching started.
     */
    fun onStart()

    /**
     * Implement this method to know when current envelope caching is completed.
     * It will be called with entity of envelope that is cached successfully.
     */
    fun onComplete(envelope: DSEnvelope)

    /**
     * Implement this method to get the DSEnvelopeException in completion after caching of envelope fails.
     */
    fun onError(exception: DSEnvelopeException)
}
