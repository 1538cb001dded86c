package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException

/**
 * Listener to handle events during authentication
 *
 */
interface DSAuthenticationListener {
    /**
     * implement this method to get the user information in completion after the authentication success
     * @param user : DSUser model
     */
    fun onSuccess(user: DSUser)

    /**
     * implement this method to get the DSAuthenticationException in completion after the authentication failure
     * @param exception DSAuthenticationException
     */
    fun onError(exception: DSAuthenticationException)
}
