/*
 * Declares the one Retrofit call that posts a batch of telemetry events, with caller-supplied
 * headers, to the telemetry endpoint.
 */
package com.dalvoza.androidsdk.core.telemetry.rest.api

import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvents
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

internal interface TelemetryApi {
    @POST("/api/v1/Telemetry")
    fun sendTelemetry(@HeaderMap headers: Map<String, String>, @Body body: DSMTelemetryEvents): Call<Void?>
}
