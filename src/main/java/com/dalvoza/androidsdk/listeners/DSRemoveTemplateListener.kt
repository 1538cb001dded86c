package com.dalvoza.androidsdk.listeners

/**
 * Listener to remove template from cache
 *
 */
interface DSRemoveTemplateListener {

    /**
     * Implement this method to know when current cached template has been removed from cache.
     */
    fun onTemplateRemoved(isRemoved: Boolean)
}
