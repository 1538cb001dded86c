package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException

/**
 * Listener to handle results when user trying to logout
 *
 */
interface DSLogoutListener {

    /**
     * Implement this method if log out is successful.
     */
    @Throws(DSMCoreException::class)
    fun onSuccess()

    /**
     * Implement this method to get result on  log out fails
     * @param exception DSAuthenticationException
     */
    fun onError(exception: DSAuthenticationException)
}
