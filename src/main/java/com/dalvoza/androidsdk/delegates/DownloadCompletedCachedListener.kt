/*
 * Decides where a completed envelope's combined document comes from after a cache lookup. If the
 * cached envelope is COMPLETED and its combined document path names a file that exists, that path
 * goes straight to the listener. Otherwise the delegate's getCompletedEnvelopeCombinedDocument is
 * called with true, and a failed lookup calls it with false. The performance measurement is closed
 * after whichever call was made.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.listeners.DSDownloadCompletedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSGetCachedEnvelopeListener
import com.dalvoza.androidsdk.util.EnvelopeStatus

import java.io.File

internal class DownloadCompletedCachedListener(
    private val listener: DSDownloadCompletedEnvelopeListener,
    private val envelopeId: String,
    private val envelopeDelegate: DSEnvelopeDelegate,
    private val performanceId: Long?
) : DSGetCachedEnvelopeListener {

    @Throws(DSMCoreException::class)
    override fun onComplete(envelope: DSEnvelope) {
        // The status is compared as text with case ignored, and the null check on
        // documentsCombinedUri is what makes the later !! accesses hold.
        if (EnvelopeStatus.COMPLETED.toString().equals(envelope.status.toString(), ignoreCase = true) && null != envelope.documentsCombinedUri) {
            var fileExists = false
            // Any exception thrown while checking the file is logged and treated as a missing
            // file, so the code falls back to the delegate.
            try {
                fileExists = File(envelope.documentsCombinedUri!!).exists()
            } catch (e: Exception) {
                DSMLog.e(DSEnvelopeDelegate.TAG, "Exception in finding the completed document ${e.message}")
            }
            if (fileExists) {
                listener.onSuccess(envelopeId, envelope.documentsCombinedUri!!)
            } else {
                envelopeDelegate.getCompletedEnvelopeCombinedDocument(envelopeId, true, listener)
            }
        } else {
            envelopeDelegate.getCompletedEnvelopeCombinedDocument(envelopeId, true, listener)
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    override fun onError(exception: DSEnvelopeException) {
        envelopeDelegate.getCompletedEnvelopeCombinedDocument(envelopeId, false, listener)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }
}
