package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.exceptions.DSTemplateException

/**
 *  Listener to handle events during getting public list of all templates from server.
 *
 */
interface DSTemplateDefinitionListListener {

    /**
     * Implement this method to know when the fetching process of templates starts.
     */
    fun onStart()

    /**
     * Implement this method to get the  DSTemplateDefinition if the process is completed successfully
     * @param dsTemplateDefinitionList list of DSTemplateDefinition
     */
    fun onComplete(dsTemplateDefinitionList: List<DSTemplateDefinition>)

    /**
     * Implement this method to get the DSTemplateException in completion if the process fails
     * @param exception errors, if any
     */
    fun onError(exception: DSTemplateException)
}
