package com.dalvoza.androidsdk.core.telemetry.models

import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryEnvironment

/**
 * Holds internal configurations required for the telemetry system.
 *
 * This configuration defines the instrumentation key and the environment
 * needed to initialize and manage the telemetry module.
 *
 * @property instrumentationKey The unique identifier used for authenticating the service.
 * @property environment The telemetry environment in use.
 */
data class DSMTelemetryConfig(
    val instrumentationKey: String,
    var environment: DSMTelemetryEnvironment
)
