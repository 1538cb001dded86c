/*
 * Sends batches of telemetry events over HTTP and reports the outcome as an Rx Completable.
 * Callers build headers from an instrumentation key with getHeaders and wrap the event list with
 * getBody, then pass both to sendTelemetry, which hands a factory for the Retrofit call to the
 * inherited wrapCompletable. The handleError override turns failed responses into
 * DSMTelemetryException, and credential checks go to the core's telemetry delegate.
 */
package com.dalvoza.androidsdk.core.telemetry.rest.service

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.network.DSMRetrofitService
import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvent
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvents
import com.dalvoza.androidsdk.core.telemetry.rest.api.TelemetryApi
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import retrofit2.Response

internal open class TelemetryService : DSMRetrofitService() {
    /**
     * Kotlin's lazy defaults to synchronized mode, so the proxy is built from kazmonRetrofit once,
     * on first access, and then reused.
     */
    val telemetryApi: TelemetryApi by lazy { initialize() }

    private fun initialize(): TelemetryApi {
        return kazmonRetrofit.create(TelemetryApi::class.java)
    }

    fun sendTelemetry(
        headers: Map<String, String>,
        body: DSMTelemetryEvents
    ): Completable {
        // The lambda only builds the Call, so wrapCompletable decides when it runs. The trace
        // token is passed empty.
        return wrapCompletable(
            className = TAG,
            traceToken = "",
            createCallInstance = { telemetryApi.sendTelemetry(headers, body) }
        )
    }

    /**
     * A null key is interpolated as text, giving "kazmon null", while a key abc gives "kazmon
     * abc".
     */
    fun getHeaders(instrumentationKey: String?): Map<String, String> {
        return HashMap<String, String>().apply {
            put(HEADER_KEY_AUTHENTICATION, "kazmon $instrumentationKey")
            put(HEADER_KEY_CONTENT_TYPE, "application/json")
            put(HEADER_KEY_ACCEPT, "application/json")
        }
    }

    fun getBody(events: List<DSMTelemetryEvent>): DSMTelemetryEvents {
        return DSMTelemetryEvents(events)
    }

    // region Telemetry HTTP Validation
    override fun <T> handleError(response: Response<T>, subscriber: CompletableEmitter) {
        // The error body is read as a string. Without one, the else branch still reports the HTTP
        // code.
        val errorResponse = response.errorBody()?.string()
        if (errorResponse != null) {
            subscriber.onError(
                DSMTelemetryException(
                    errorCode = response.code().toString(),
                    errorMsg = errorResponse
                )
            )
        } else {
            subscriber.onError(
                DSMTelemetryException(
                    errorCode = response.code().toString(),
                    errorMsg = "call successful, but null response"
                )
            )
        }
    }

    /**
     * Looked up on the core singleton at each call rather than cached.
     */
    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
        return DSMCore.getInstance().telemetryDelegate.isAccessTokenOrApiPasswordValid()
    }

    companion object {
        val TAG: String = "TelemetryService"

        const val HEADER_KEY_AUTHENTICATION = "Authorization"
        const val HEADER_KEY_CONTENT_TYPE = "Content-Type"
        const val HEADER_KEY_ACCEPT = "Accept"

        const val HEADER_VALUE_CONTENT_TYPE = "application/json"
        const val HEADER_VALUE_ACCEPT = "application/json"

    }
    // endregion

}
