package com.dalvoza.androidsdk.core.telemetry.listeners

import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException

/**
 * Callback interface used to notify the outcome of deleting multiple telemetry events.
 *
 * Implementations of this interface handle the response after an attempt to delete a set of telemetry events.
 */
interface DSMDeleteEventsListener {
    /**
     * Invoked when all targeted telemetry events are successfully deleted.
     */
    fun onSuccess()

    /**
     * Invoked when an error occurs during deletion.
     *
     * @param dsmTelemetryException The exception that provides details about the deletion failure.
     */
    fun onError(dsmTelemetryException: DSMTelemetryException)
}
