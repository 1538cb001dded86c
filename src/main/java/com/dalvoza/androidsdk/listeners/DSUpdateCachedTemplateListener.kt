package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.exceptions.DSTemplateException

/**
 *  Listener to handle events during getting public updating  template.
 *
 */
interface DSUpdateCachedTemplateListener {
    /**
     * Implement this method to get the DSTemplate if "update cached template" is done.
     * @param template template object
     *
     * @param updateAvailable boolean to check either template is updated or not
     */
    fun onComplete(template: DSTemplate, updateAvailable: Boolean)

    /**
     * Implement this method to get the DSTemplateException in completion after update cached template fails.
     * @param exception DSTemplateException
     */
    fun onError(exception: DSTemplateException)
}
