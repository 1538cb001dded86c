/*
 * Decides what follows once an envelope has been cached from envelope defaults. It either starts
 * offline signing at once or opens UseOfflineEnvelopeActivity. On failure it sends an error event
 * and notifies each template listener registered on the delegate.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.domain.listeners.CacheEnvelopeFromEnvelopeDefaultsListener
import com.dalvoza.androidsdk.dsmodels.DSDocumentInsertAtPosition
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.ui.activities.UseOfflineEnvelopeActivity

import java.net.URI
import java.util.Locale

class EnvelopeDefaultsCacheListener(
    private val delegate: DSTemplateDelegate,
    private val context: Context,
    private val templateId: String,
    private val pdfToAddUri: URI?,
    private val insertPdfAtPosition: DSDocumentInsertAtPosition?
) : CacheEnvelopeFromEnvelopeDefaultsListener {
    override fun onComplete(envelopeId: String) {
        val customSettings = DocuSign.getInstance().customSettingsDelegate.customSettings
        // Only an exact false skips the activity; null custom settings, or a flag that is true or
        // null, fall through to the else branch.
        if (customSettings?.displayTemplateRecipientsScreen == false) {
            // The boolean tells the delegate whether a PDF is to be added; the position is passed
            // as given and may be null.
            delegate.startOfflineSigning(
                context,
                templateId,
                envelopeId,
                pdfToAddUri != null,
                insertPdfAtPosition
            )
        } else {
            val intent = UseOfflineEnvelopeActivity.getIntent(
                context,
                envelopeId,
                templateId,
                pdfToAddUri,
                insertPdfAtPosition
            )
            context.startActivity(intent)
        }
    }

    override fun onError(exception: DSEnvelopeException) {
        // The position is lowercased with the English locale so the text does not vary with the
        // device locale; it stays null when no position was given.
        delegate.sendErrorEvent(
            pdfToAddUri != null,
            insertPdfAtPosition?.toString()?.lowercase(Locale.ENGLISH),
            exception
        )

        // Both listeners get the same text, built as errorCode, then " : ", then message; each is
        // skipped when it is not registered.
        delegate.offlineUseTemplateListener?.onError(
            DSTemplateException("${exception.errorCode} : ${exception.message}")
        )

        delegate.offlineUseTemplateWithPhotoListener?.onError(
            DSTemplateException("${exception.errorCode} : ${exception.message}")
        )
    }
}
