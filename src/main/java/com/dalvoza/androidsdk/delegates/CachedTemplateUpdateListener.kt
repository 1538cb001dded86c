/*
 * Turns a template fetch into a cache update. When the fetch succeeds, the template's lastModified
 * timestamp and the template id go to the delegate's getCachedTemplateAndUpdate together with the
 * caller's listener. A missing timestamp or a failed fetch reaches that listener as a
 * DSTemplateException.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSTemplateListener
import com.dalvoza.androidsdk.listeners.DSUpdateCachedTemplateListener

class CachedTemplateUpdateListener(
    private val updateCachedTemplateListener: DSUpdateCachedTemplateListener,
    private val performanceId: Long?,
    private val delegate: DSTemplateDelegate,
    private val templateId: String
) : DSTemplateListener {

    override fun onComplete(template: DSTemplateDefinition) {
        val responseTimestamp = template.lastModified
        if (responseTimestamp != null) {
            delegate.getCachedTemplateAndUpdate(
                templateId, responseTimestamp, updateCachedTemplateListener
            )
        } else {
            updateCachedTemplateListener.onError(
                DSTemplateException("Template last modified date is null")
            )
        }

        // This runs after either branch, so the measurement for performanceId closes whether the
        // update started or an error was reported; nothing is posted when no monitoring agent
        // exists.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    override fun onError(exception: DSTemplateException) {
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        updateCachedTemplateListener.onError(exception)
    }
}
