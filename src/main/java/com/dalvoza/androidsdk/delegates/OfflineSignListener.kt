/*
 * Relays the outcome of offline signing to the delegate's offlineUseTemplateListener, then
 * finishes the hosting activity in all three cases. Errors are logged and rewrapped as a
 * DSTemplateException that keeps only the message. Cancels and successes pass their envelope id
 * on.
 */
package com.dalvoza.androidsdk.delegates

import android.app.Activity

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSOfflineSigningListener

class OfflineSignListener(
    private val delegate: DSTemplateDelegate,
    private val activity: Activity,
    private val templateId: String?
) : DSOfflineSigningListener {

    override fun onError(exception: DSSigningException) {
        DSMLog.e(DSTemplateDelegate.TAG, exception)

        delegate.offlineUseTemplateListener?.onError(
            DSTemplateException(exception.message)
        )
        activity.finish()
    }

    override fun onCancel(envelopeId: String) {
        DSMLog.d(DSTemplateDelegate.TAG, "Signing envelope $envelopeId canceled")
        // A cancel reaches the listener only when a template id was supplied; the activity is
        // finished either way.
        templateId?.let { id ->
            delegate.offlineUseTemplateListener?.onCancel(id, envelopeId)
        }
        activity.finish()
    }

    override fun onSuccess(envelopeId: String) {
        DSMLog.d(DSTemplateDelegate.TAG, "Envelope signed successfully")
        delegate.offlineUseTemplateListener?.onComplete(envelopeId)
        activity.finish()
    }
}
