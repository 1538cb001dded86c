/*
 * Callback pair reporting the outcome of caching an envelope built from envelope defaults: the
 * envelope id on success, or the failure.
 */
package com.dalvoza.androidsdk.domain.listeners

import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException

interface CacheEnvelopeFromEnvelopeDefaultsListener {

    /**
     * Implementations may throw these exceptions back into the code that invokes them.
     */
    @Throws(DSMCoreException::class, DocuSignNotInitializedException::class)
    fun onComplete(envelopeId: String)

    @Throws(DSMCoreException::class, DocuSignNotInitializedException::class)
    fun onError(exception: DSEnvelopeException)

}
