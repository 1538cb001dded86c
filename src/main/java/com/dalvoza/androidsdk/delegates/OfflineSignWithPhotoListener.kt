/*
 * Forwards offline signing results to the delegate's offlineUseTemplateWithPhotoListener. It
 * finishes the hosting activity after an error, a cancel or a success. Errors are logged and
 * rewrapped as a DSTemplateException that keeps only the message, and a cancel is forwarded only
 * when a template id exists.
 */
package com.dalvoza.androidsdk.delegates

import android.app.Activity

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSCapturePhotoListener
import com.dalvoza.androidsdk.listeners.DSOfflineSigningWithPhotoListener

class OfflineSignWithPhotoListener(
    private val delegate: DSTemplateDelegate,
    private val activity: Activity,
    private val templateId: String?
) : DSOfflineSigningWithPhotoListener {

    override fun onError(exception: DSSigningException) {
        DSMLog.e(DSTemplateDelegate.TAG, exception)

        delegate.offlineUseTemplateWithPhotoListener?.onError(
            DSTemplateException(exception.message)
        )
        activity.finish()
    }

    override fun onCancel(envelopeId: String) {
        DSMLog.d(DSTemplateDelegate.TAG, "Signing envelope $envelopeId canceled")
        templateId?.let { id ->
            delegate.offlineUseTemplateWithPhotoListener?.onCancel(id, envelopeId)
        }
        activity.finish()
    }

    override fun onSuccess(envelopeId: String) {
        DSMLog.d(DSTemplateDelegate.TAG, "Envelope signed successfully")
        delegate.offlineUseTemplateWithPhotoListener?.onComplete(envelopeId)
        activity.finish()
    }

    /**
     * This callback does not finish the activity, so it stays open after the photo request. The
     * DSCapturePhotoListener is handed straight to the registered listener, and if none is
     * registered the request is dropped.
     */
    override fun onCapturePhotoStart(listener: DSCapturePhotoListener) {
        DSMLog.d(DSTemplateDelegate.TAG, "Signing envelope onCapturePhotoStart")
        delegate.offlineUseTemplateWithPhotoListener?.onCapturePhotoStart(listener)

    }
}
