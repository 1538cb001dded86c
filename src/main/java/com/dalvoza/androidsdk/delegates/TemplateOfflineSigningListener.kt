/*
 * Relays offline signing results to up to two optional template listeners, a plain one and a photo
 * one, and notifies each one that is non-null. Errors are logged and rewrapped as
 * DSTemplateException with only the message.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSOfflineSigningListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateWithPhotoListener

internal class TemplateOfflineSigningListener(
    private val listener: DSOfflineUseTemplateListener?,
    private val offlineWithPhotoListener: DSOfflineUseTemplateWithPhotoListener?,
    private val templateId: String?
) : DSOfflineSigningListener {

    override fun onError(exception: DSSigningException) {
        DSMLog.e(DSTemplateDelegate.TAG, exception)
        listener?.onError(DSTemplateException(exception.message))
        offlineWithPhotoListener?.onError(DSTemplateException(exception.message))
    }

    override fun onCancel(envelopeId: String) {
        DSMLog.i(DSTemplateDelegate.TAG, "Saving envelope $envelopeId canceled")
        // Cancel needs the template id, so with a null templateId neither listener hears of the
        // cancellation, although it is still logged.
        if (templateId != null) {
            listener?.onCancel(templateId, envelopeId)
            offlineWithPhotoListener?.onCancel(templateId, envelopeId)
        }
    }

    override fun onSuccess(envelopeId: String) {
        DSMLog.d(DSTemplateDelegate.TAG, "Envelope saved successfully")
        // Success passes on only the envelope id; templateId is not used on this path.
        listener?.onComplete(envelopeId)
        offlineWithPhotoListener?.onComplete(envelopeId)
    }
}
