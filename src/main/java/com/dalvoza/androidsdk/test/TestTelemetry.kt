/*
 * Builds one fixed telemetry event and hands it to the SDK's telemetry delegate for caching, then
 * logs whether caching succeeded or failed. The call goes ahead only when the host app's package
 * name matches the sample app constant. The event's client context is read from the delegate's own
 * environment, site and application, so the SDK singleton must be initialised first, which is why
 * its not-initialised exception is declared.
 */
package com.dalvoza.androidsdk.test

import android.content.Context
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException
import com.dalvoza.androidsdk.core.telemetry.listeners.DSMCacheEventListener
import com.dalvoza.androidsdk.core.telemetry.models.DSMClientContext
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvent
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException

class TestTelemetry {

    @Throws(DSMCoreException::class, DocuSignNotInitializedException::class)
    fun cacheTelemetryEvent(context: Context) {
        // The check compares the package name of the app that passed the context. In any other app
        // the method only logs an error and returns, without reaching the SDK.
        if (context.packageName != SAMPLE_APP_PACKAGE_NAME) {
            DSMLog.e(TAG, "Api is not supported")
            return
        }

        val telemetryDelegate = DocuSign.getInstance().telemetryDelegate
        // Two fixed key/value properties are attached, so the cached event carries a small
        // non-empty payload.
        val props: MutableMap<String, String> = HashMap()
        props["a"] = "Test data a"
        props["b"] = "Test data b"

        telemetryDelegate.cacheEvent(
            DSMTelemetryEvent(
                DSMClientContext(
                    telemetryDelegate.environment.environment,
                    telemetryDelegate.environment.site,
                    telemetryDelegate.application
                ),
                "Android SDK Authentication",
                "authentication",
                "DocuSign.Monitoring.AndroidSDKEvent",
                props,
                "1.0",
                "testBatchTraceToken"
            ), object : DSMCacheEventListener {
                // The result is reported only through the log, and the event id handed back is not
                // kept.
                override fun onSuccess(eventId: String) {
                    DSMLog.d(TAG, "Telemetry caching event successful")
                }

                override fun onError(exception: DSMTelemetryException) {
                    DSMLog.e(TAG, exception)
                }
            }
        )
    }

    companion object {
        const val SAMPLE_APP_PACKAGE_NAME = "com.dalvoza.sampleapp"
        private val TAG: String = TestTelemetry::class.java.simpleName
    }
}
