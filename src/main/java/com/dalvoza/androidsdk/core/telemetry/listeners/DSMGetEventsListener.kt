package com.dalvoza.androidsdk.core.telemetry.listeners

import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvent

/**
 * Callback interface used to notify the outcome of retrieving multiple telemetry events.
 *
 * Implementations of this interface handle the response after an attempt to fetch a batch of telemetry events.
 */
interface DSMGetEventsListener {
    /**
     * Invoked when telemetry events are successfully retrieved.
     *
     * @param events A list of retrieved [DSMTelemetryEvent] instances.
     */
    fun onSuccess(events: List<DSMTelemetryEvent>)

    /**
     * Invoked when an error occurs during the retrieval process.
     *
     * @param dsmTelemetryException The exception containing details about the retrieval failure.
     */
    fun onError(dsmTelemetryException: DSMTelemetryException)
}
