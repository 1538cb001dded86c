package com.dalvoza.androidsdk.core.telemetry.listeners

import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException

/**
 * Callback interface used to notify the outcome of deleting a telemetry event.
 *
 * Implementations of this interface handle the response after an attempt to delete a telemetry event.
 */
interface DSMDeleteEventListener {
    /**
     * Invoked when a telemetry event is successfully deleted.
     *
     * @param deletedEventId The unique identifier of the deleted event.
     */
    fun onSuccess(deletedEventId: String)

    /**
     * Invoked when an error occurs during deletion.
     *
     * @param dsmTelemetryException The exception that provides details about the deletion failure.
     */
    fun onError(dsmTelemetryException: DSMTelemetryException)
}
