package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSRestException

/**
 * onSuccess is generic per call, so response has no fixed type and implementors must cast it.
 */
interface DSESignApiListener {

    /**
     * Implement this method to get the response in completion if request succeeds.
     * @param response response object
     */
    fun <T> onSuccess(response: T)

    /**
     * Implement this method to get an exception in completion if request fails.
     * @param exception DSRestException.
     */
    fun onError(exception: DSRestException)
}
