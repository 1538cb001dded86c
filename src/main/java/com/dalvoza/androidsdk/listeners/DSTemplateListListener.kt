package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.dsmodels.DSTemplates
import com.dalvoza.androidsdk.exceptions.DSTemplateException

/**
 *  Listener to handle events during getting list of all templates from server.
 *
 */
interface DSTemplateListListener {

    /**
     * Implement this method to know when the fetching process of templates starts.
     */
    fun onStart()

    /**
     * Implement this method to get the DSTemplates in completion if the process is completed successfully
     * @param dsTemplates DSTemplates model
     */
    fun onComplete(dsTemplates: DSTemplates)

    /**
     * Implement this method to get the DSTemplateException in completion if the process fails
     * @param exception errors, if any
     */
    fun onError(exception: DSTemplateException)
}
