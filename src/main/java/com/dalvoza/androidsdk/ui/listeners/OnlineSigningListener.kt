/*
 * Callbacks reporting online signing success, or failure with a DSSigningException.
 */
package com.dalvoza.androidsdk.ui.listeners

import com.dalvoza.androidsdk.exceptions.DSSigningException

interface OnlineSigningListener {
    fun onSuccess()
    fun onError(exception: DSSigningException)
}
