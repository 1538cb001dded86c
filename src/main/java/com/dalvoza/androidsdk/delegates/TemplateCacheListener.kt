/*
 * Handles the result of caching an envelope from a template. On success it opens
 * UseOfflineEnvelopeActivity with the new envelope id, the template id and the optional PDF
 * insertion details. On failure it sends an error event and passes a DSTemplateException to each
 * registered template listener.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.domain.listeners.CacheEnvelopeFromTemplateListener
import com.dalvoza.androidsdk.dsmodels.DSDocumentInsertAtPosition
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.ui.activities.UseOfflineEnvelopeActivity

import java.net.URI
import java.util.Locale

class TemplateCacheListener(
    private val context: Context,
    private val templateId: String,
    private val pdfToAddUri: URI?,
    private val insertPdfAtPosition: DSDocumentInsertAtPosition?,
    private val delegate: DSTemplateDelegate
) : CacheEnvelopeFromTemplateListener {

    /**
     * No custom setting is checked here, so success always goes through the activity and never
     * starts offline signing directly.
     */
    override fun onComplete(envelopeId: String) {
        val intent = UseOfflineEnvelopeActivity.getIntent(
            context,
            envelopeId,
            templateId,
            pdfToAddUri,
            insertPdfAtPosition
        )
        context.startActivity(intent)
    }

    override fun onError(exception: DSEnvelopeException) {
        // The first argument flags whether a PDF was supplied. The position is lowercased with the
        // English locale, or is null when no position was given.
        delegate.sendErrorEvent(
            pdfToAddUri != null,
            insertPdfAtPosition?.toString()?.lowercase(Locale.ENGLISH),
            exception
        )

        // The plain listener and the with-photo listener each receive the same errorCode : message
        // text; a listener that is not registered is skipped.
        delegate.offlineUseTemplateListener?.onError(
            DSTemplateException("${exception.errorCode} : ${exception.message}")

        )

        delegate.offlineUseTemplateWithPhotoListener?.onError(
            DSTemplateException("${exception.errorCode} : ${exception.message}")
        )
    }
}
