package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException

/**
 *  Listener to handle events during getting public caching templates.
 *  Fetch the cached template.
 *
 */
interface DSGetCachedTemplateListener {
    /**
     * Implement this method to get the DSTemplateDefinition in completion.
     * @param template DSTemplateDefinition model, or null when no template with that id is cached
     */
    @Throws(DSMCoreException::class, DocuSignNotInitializedException::class)
    fun onComplete(template: DSTemplateDefinition?)

    /**
     * Implement this method to get the DSTemplateException in completion after getting cached template fails.
     * @param exception DSTemplateException
     */
    fun onError(exception: DSTemplateException)
}
