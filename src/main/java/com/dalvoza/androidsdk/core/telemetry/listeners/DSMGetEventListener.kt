package com.dalvoza.androidsdk.core.telemetry.listeners

import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvent

/**
 * Callback interface used to notify the outcome of retrieving a single telemetry event.
 *
 * Implementations of this interface handle the response after an attempt to fetch a specific telemetry event.
 */
interface DSMGetEventListener {
    /**
     * Invoked when a telemetry event is successfully retrieved.
     *
     * @param event The retrieved [DSMTelemetryEvent] instance.
     */
    fun onSuccess(event: DSMTelemetryEvent)

    /**
     * Invoked when an error occurs during the retrieval process.
     *
     * @param dsmTelemetryException The exception containing details about the retrieval failure.
     */
    fun onError(dsmTelemetryException: DSMTelemetryException)
}
