package com.dalvoza.androidsdk.core.telemetry.models

import com.dalvoza.androidsdk.core.util.Generated
import com.google.gson.annotations.SerializedName

/**
 * Represents a telemetry event captured during app operations.
 *
 * A telemetry event contains necessary details such as the event category, name, type, and associated data points.
 * These events are cached and sent to the server based on configured settings.
 *
 * @property clientContext The context of the telemetry event, providing troubleshooting information.
 * @property eventCategory The category under which the event is classified.
 * @property eventName The name of the event.
 * @property eventType The type of the event.
 * @property data Additional data collected with the telemetry event.
 * @property appVersion The version of the application that generated the telemetry event.
 * @property traceToken An optional token that groups different events related to a single function call or interaction.
 */
@Generated
data class DSMTelemetryEvent(
    @SerializedName(value = "ClientContext")
    val clientContext: DSMClientContext?,
    @SerializedName(value = "EventCategory")
    val eventCategory: String?,
    @SerializedName(value = "EventName")
    val eventName: String?,
    @SerializedName(value = "EventType")
    val eventType: String?,
    @SerializedName(value = "Data")
    val data: Map<String, String>?,
    @SerializedName(value = "AppVersion")
    val appVersion: String?,
    @SerializedName(value = "TraceToken")
    val traceToken: String?
)
