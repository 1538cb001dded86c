/*
 * Reports the outcome of caching an envelope: onComplete gets the envelope id and onError gets the
 * envelope exception.
 */
package com.dalvoza.androidsdk.domain.listeners

import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException

interface CacheEnvelopeListener {
    /**
     * Only onComplete also declares the authentication exception as thrown for Java callers.
     */
    @Throws(DSMCoreException::class, DSAuthenticationException::class, DocuSignNotInitializedException::class)
    fun onComplete(envelopeId: String)
    @Throws(DSMCoreException::class, DocuSignNotInitializedException::class)
    fun onError(exception: DSEnvelopeException)
}
