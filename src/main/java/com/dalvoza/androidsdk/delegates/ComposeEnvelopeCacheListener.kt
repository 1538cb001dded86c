/*
 * Turns the outcome of caching a newly composed envelope into an envelope-creation telemetry
 * event, then passes the result on to the compose-and-send listener. Both callbacks build the same
 * kind of string map and record it through the SDK singleton's telemetry delegate. They then close
 * the performance measurement for performanceId and only after that notify the listener.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.telemetry.models.Status
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.domain.listeners.CacheEnvelopeListener
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import com.dalvoza.androidsdk.listeners.DSComposeAndSendEnvelopeListener

import java.util.HashMap

internal class ComposeEnvelopeCacheListener(
    private val hasAnchorTags: Boolean,
    private val performanceId: Long?,
    private val listener: DSComposeAndSendEnvelopeListener,
    private val canSignOffline: Boolean,
    private val envelope: DSEnvelope
) : CacheEnvelopeListener {
    @Throws(DSMCoreException::class, DocuSignNotInitializedException::class)
    override fun onComplete(envelopeId: String) {
        // created_from_template is always NO on this path, and anchor_tags holds the Boolean as
        // text, for example "true".
        val data: MutableMap<String, String> = HashMap()
        data["envelopeID"] = envelopeId
        data["success"] = Status.YES.state
        data["created_from_template"] = Status.NO.state
        data["anchor_tags"] = hasAnchorTags.toString()
        DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(TelemetryEventCategory.ENVELOPE_CREATION.category, TelemetryEventCategory.ENVELOPE_CREATION.event, data)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        // The second argument is the inverse of canSignOffline, so an envelope that can be signed
        // offline is reported with false.
        listener.onSuccess(envelopeId, !canSignOffline)
    }

    @Throws(DSMCoreException::class, DocuSignNotInitializedException::class)
    override fun onError(exception: DSEnvelopeException) {
        val data: MutableMap<String, String> = HashMap()
        // The error callback carries no envelope id, so the id is taken from the envelope given at
        // construction.
        data["envelopeID"] = envelope.envelopeId
        data["success"] = Status.NO.state
        data["created_from_template"] = Status.NO.state
        data["anchor_tags"] = hasAnchorTags.toString()
        val message = exception.message
        // error_reason is added only when the exception has a message, so the map never holds a
        // null value.
        if (message != null) {
            data["error_reason"] = message
        }
        DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(TelemetryEventCategory.ENVELOPE_CREATION.category, TelemetryEventCategory.ENVELOPE_CREATION.event, data)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        listener.onError(exception)
    }
}
