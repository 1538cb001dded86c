package com.dalvoza.androidsdk.listeners

/**
 * Listener to handle results of getting the account's consumer disclosure.
 *
 */
interface DSGetConsumerDisclosureListener {
    /**
     * Implement this method to know that the consumer disclosure was fetched and saved.
     */
    fun onSuccess()

    /**
     * Implement this method to get the error message when getting the consumer disclosure fails.
     * @param error error message
     */
    fun onError(error: String)
}
