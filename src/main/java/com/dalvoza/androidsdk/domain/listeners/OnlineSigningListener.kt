/*
 * Single-method hook for online signing: it takes an Android context, the server-side envelope id
 * and a DSOnlineSigningListener, and may throw core or not-initialized exceptions.
 */
package com.dalvoza.androidsdk.domain.listeners

import android.content.Context

import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener

interface OnlineSigningListener {
    @Throws(DSMException::class, DocuSignNotInitializedException::class)
    fun handleSignOnline(
        context: Context,
        serverEnvelopeId: String,
        listener: DSOnlineSigningListener
    )
}
