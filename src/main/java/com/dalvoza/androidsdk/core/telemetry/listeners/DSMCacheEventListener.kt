package com.dalvoza.androidsdk.core.telemetry.listeners

import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException

/**
 * Callback interface used to notify the outcome of caching an event in a telemetry context.
 *
 * Implementations of this interface handle the response after an attempt to cache a telemetry event.
 */
interface DSMCacheEventListener {
    /**
     * Invoked when a telemetry event is successfully cached.
     *
     * @param cachedEventId The unique identifier of the cached event.
     */
    fun onSuccess(cachedEventId: String)

    /**
     * Invoked when an error occurs during caching.
     *
     * @param dsmTelemetryException The exception that provides details about the caching failure.
     */
    fun onError(dsmTelemetryException: DSMTelemetryException)
}
