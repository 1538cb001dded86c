package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import java.io.IOException

/**
 *  Listener to handle events during getting public list of a templates from server.
 *
 */
interface DSTemplateListener {

    /**
     * Implement this method to get the DSTemplateDefinition in completion after the request for template fetch is successful.
     * @param template template definition object
     */
    @Throws(
        DSMException::class,
        DSEnvelopeException::class,
        DocuSignNotInitializedException::class,
        IOException::class
    )
    fun onComplete(template: DSTemplateDefinition)

    /**
     * Implement this method to get the DSTemplateException in completion after request for template fails
     * @param exception errors, if any
     */
    @Throws(DSMCoreException::class)
    fun onError(exception: DSTemplateException)
}
