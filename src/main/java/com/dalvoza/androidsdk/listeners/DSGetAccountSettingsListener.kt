package com.dalvoza.androidsdk.listeners

/**
 * Listener to handle results of getting account settings.
 *
 */
interface DSGetAccountSettingsListener {
    /**
     * Implement this method to update sign pad based on use type setting.
     */
    fun onSuccess()

    /**
     * Implement this method to get the error message in completion after getting account settings fails.
     * @param error error message
     */
    fun onError(error: String)
}
