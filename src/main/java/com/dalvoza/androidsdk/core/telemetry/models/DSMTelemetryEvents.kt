package com.dalvoza.androidsdk.core.telemetry.models

import com.google.gson.annotations.SerializedName

/**
 * Represents a collection of telemetry data that needs to be sent to the service.
 *
 * This model provides a structured way to organize multiple telemetry events before transmission.
 *
 * @property events A list containing `DSMTelemetryEvent` instances.
 */
internal data class DSMTelemetryEvents(
    @SerializedName(value = "Events")
    val events: List<DSMTelemetryEvent>
)
