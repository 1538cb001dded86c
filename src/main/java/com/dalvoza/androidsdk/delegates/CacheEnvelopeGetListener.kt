/*
 * Reacts to a lookup of a cached envelope and decides whether to answer from the cache or fetch
 * the envelope remotely. A DOWNLOADED envelope goes straight to the caller's listener, and a
 * DOWNLOADING one is reported as an error. Any other status, or a failed lookup, falls back to the
 * delegate's cacheRemoteEnvelope, which reports to the same listener. Every path ends the
 * performance measurement tied to performanceId.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.listeners.DSCacheEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSGetCachedEnvelopeListener
import com.dalvoza.androidsdk.util.DownloadStatus

internal class CacheEnvelopeGetListener(
    private val performanceId: Long?,
    private val cacheEnvelopeListener: DSCacheEnvelopeListener,
    private val envelopeDelegate: DSEnvelopeDelegate,
    private val envelopeId: String
) : DSGetCachedEnvelopeListener {

    @Throws(DSMCoreException::class)
    override fun onComplete(envelope: DSEnvelope) {
        // In the first two branches postProcess runs before the listener is notified, but in the
        // fallback it runs only after cacheRemoteEnvelope returns.
        when (envelope.downloadStatus) {
            DownloadStatus.DOWNLOADED -> {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                cacheEnvelopeListener.onComplete(envelope)
            }
            DownloadStatus.DOWNLOADING -> {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                cacheEnvelopeListener.onError(
                    DSEnvelopeException(
                        "704",
                        "Envelope is Downloading"
                    )
                )
            }
            else -> {
                envelopeDelegate.cacheRemoteEnvelope(envelopeId, cacheEnvelopeListener)
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            }
        }
    }

    override fun onError(exception: DSEnvelopeException) {
        envelopeDelegate.cacheRemoteEnvelope(envelopeId, cacheEnvelopeListener)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }
}
