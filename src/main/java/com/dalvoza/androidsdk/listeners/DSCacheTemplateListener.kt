package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.exceptions.DSTemplateException

/**
 *  Listener to handle events during caching of template.
 *
 */
interface DSCacheTemplateListener {

    /**
     * Implement this method to know when current template caching started.
     */
    fun onStart()

    /**
     * Implement this method to know when current template caching is completed.
     * It will be called with entity of template that is cached successfully.
     */
    fun onComplete(template: DSTemplate)

    /**
     * Implement this method to get the DSTemplateException in completion after caching of template fails.
     */
    fun onError(exception: DSTemplateException)
}
