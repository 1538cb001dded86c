/*
 * Adapts online signing callbacks to the delegate's online use-template listener. That listener is
 * read again on every callback and may be null, in which case the event is dropped. Signing
 * exceptions are rewrapped as DSTemplateException carrying only the message. The BooleanRef
 * records whether onStart has fired, and onSuccess reads it later.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener
import com.dalvoza.androidsdk.listeners.DSOnlineUseTemplateListener
import kotlin.jvm.internal.Ref

internal class SigningStatusForwarder(
    private val signingStarted: Ref.BooleanRef,
    private val delegate: DSTemplateDelegate
) : DSOnlineSigningListener {

    override fun onStart(envelopeId: String) {
        // The flag is set even when no use-template listener is present, so onSuccess still sees
        // that signing started.
        signingStarted.element = true
        delegate.onlineUseTemplateListener?.onStart(envelopeId)
    }

    override fun onRecipientSigningSuccess(envelopeId: String, recipientId: String) {
        delegate.onlineUseTemplateListener?.onRecipientSigningSuccess(envelopeId, recipientId)
    }

    override fun onRecipientSigningError(envelopeId: String, recipientId: String, exception: DSSigningException) {
        delegate.onlineUseTemplateListener?.onRecipientSigningError(envelopeId, recipientId, DSTemplateException(exception.message))
    }

    /**
     * Example: if onStart ran, the ref holds true and onComplete receives false; if success
     * arrives without onStart, onComplete receives true.
     */
    override fun onSuccess(envelopeId: String) {
        // In order to notify signing was finished successfully
        // we need to know whether the listener.onStart has been called
        delegate.onlineUseTemplateListener?.onComplete(envelopeId, !signingStarted.element)
    }

    override fun onCancel(envelopeId: String, recipientId: String) {
        delegate.onlineUseTemplateListener?.onCancel(envelopeId, recipientId)
    }

    override fun onError(envelopeId: String?, exception: DSSigningException) {
        delegate.onlineUseTemplateListener?.onError(envelopeId, DSTemplateException(exception.message))
    }
}
