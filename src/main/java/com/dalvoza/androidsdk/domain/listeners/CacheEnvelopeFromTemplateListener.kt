/*
 * Reports the outcome of caching an envelope from a template: the envelope id on success, or the
 * envelope exception.
 */
package com.dalvoza.androidsdk.domain.listeners

import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException

interface CacheEnvelopeFromTemplateListener {
    /**
     * Declares no thrown exceptions, unlike onError.
     */
    fun onComplete(envelopeId: String)
    @Throws(DSMCoreException::class, DocuSignNotInitializedException::class)
    fun onError(exception: DSEnvelopeException)
}
