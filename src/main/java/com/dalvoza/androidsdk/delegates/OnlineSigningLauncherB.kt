/*
 * Implements the online-signing hook by forwarding the context, server envelope id and listener to
 * signOnline on the SDK singleton's signing delegate, passing true as the last argument.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.domain.listeners.OnlineSigningListener
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener

class OnlineSigningLauncherB : OnlineSigningListener {

    override fun handleSignOnline(context: Context, serverEnvelopeId: String, listener: DSOnlineSigningListener) {
        DocuSign.getInstance().signingDelegate.signOnline(context, serverEnvelopeId, listener, true)
    }
}
