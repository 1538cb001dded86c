package com.dalvoza.androidsdk.core.telemetry.models

import com.dalvoza.androidsdk.core.util.Generated
import com.google.gson.annotations.SerializedName

/**
 * Represents the context in which a telemetry event occurred.
 *
 * This information helps identify the environment, site, and application associated with the telemetry data.
 * It is included in the [DSMTelemetryEvent] to provide relevant context for telemetry analysis.
 *
 * @property environment Specifies the environment where the event was generated (e.g., production, staging, development).
 * @property site Represents the site or server through which the application is accessed.
 * @property application Identifies the application sending the telemetry data.
 */
@Generated
data class DSMClientContext(
    @SerializedName(value = "Environment")
    val environment: String?,
    @SerializedName(value = "Site")
    val site: String?,
    @SerializedName(value = "Application")
    val application: String?
)
