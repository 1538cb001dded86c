/*
 * Bridges a cache-template result onto an update-cached-template listener: success is passed on as
 * a completion with a fixed true flag, errors pass through unchanged, and the start callback is
 * ignored.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSCacheTemplateListener
import com.dalvoza.androidsdk.listeners.DSUpdateCachedTemplateListener

/**
 * Adapter for the result of the cache template to the update cached template listener
 */

internal class CacheTemplateListenerAdapter(
    private val updateCachedTemplateListener: DSUpdateCachedTemplateListener
) : DSCacheTemplateListener {
    /**
     * Every cache success reaches the update listener with the flag set to true.
     */
    override fun onComplete(template: DSTemplate) {
        updateCachedTemplateListener.onComplete(template, true)
    }

    override fun onError(exception: DSTemplateException) {
        updateCachedTemplateListener.onError(exception)
    }

    override fun onStart() {}
}
