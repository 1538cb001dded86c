/*
 * Reaches an optional offline module only through reflection by class name, so this class has no
 * compile-time link to it. It initializes the module's PDF component and launches its signing and
 * document preview activities. Failures are handled in different ways: initialization and preview
 * only log, while a failed launch of signing becomes a DSException for the caller.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context
import android.content.Intent

import com.dalvoza.androidsdk.core.network.model.DSMNetworkConfig
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryConfig
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.exceptions.DSException

class OfflineSigningDelegate : DSBaseDelegate() {

    fun initPDFTron(
        context: Context,
        integratorKey: String?,
        telemetryConfig: DSMTelemetryConfig,
        networkConfig: DSMNetworkConfig
    ) {
        try {
            // The offline component is optional, so it is reached via reflection
            val componentClass = Class.forName(OFFLINE_COMPONENT_CLASS)
            // This picks the first public method named initPDFTron. If there is none, first throws
            // NoSuchElementException, which the catch below logs at info level like any other
            // failure.
            componentClass.methods.first {
                it.name == "initPDFTron"
            }.run {
                // The arguments must match the order of the target's parameters: context,
                // integrator key, telemetry config, network config.
                this.invoke(componentClass, context, integratorKey, telemetryConfig, networkConfig)
            }
        } catch (ex: Exception) {
            DSMLog.i(TAG, "Error while instantiating PDFTron Library")
        }
    }

    fun launchOfflineSigningFromSigningDelegate(context: Context, envelopeId: String, offlineSigningStartTime: Long) {
        try {
            // The activity class is instantiated only to get its Class for the Intent. The
            // envelope id and start time go under the extras EnvelopeId and
            // OfflineSigningStartTime.
            val c = Class.forName("com.dalvoza.androidsdk.offline.ui.activities.OfflineSigningActivity")
            val activity = c.newInstance()
            if (activity != null) {
                val intent = Intent(context, activity::class.java)
                intent.putExtra("EnvelopeId", envelopeId)
                intent.putExtra("OfflineSigningStartTime", offlineSigningStartTime)
                context.startActivity(intent)
            } else {
                DSMLog.e(TAG, "Cannot launch Offline Signing")
                // This exception is itself caught below and replaced by a new DSException with the
                // same message, so every failure reaches the caller as one message.
                throw DSException(errorMsg = "Cannot launch Offline Signing")
            }
        } catch (ex: Exception) {
            DSMLog.e(TAG, "Error while launching OfflineSigningActivity " + ex.message)
            throw DSException(errorMsg = "Cannot launch Offline Signing")
        }
    }

    fun launchDocumentPreview(context: Context, fileUri: String) {
        try {
            val c = Class.forName("com.dalvoza.androidsdk.offline.ui.activities.DocumentPreviewActivity")
            c.newInstance().run {
                // The Intent targets the looked-up class c, and the file URI string goes in the
                // FilePath extra; failures are only logged, so the caller is not told.
                val intent = Intent(context, c)
                intent.putExtra("FilePath", fileUri)
                context.startActivity(intent)
            }
        } catch (ex: Exception) {
            DSMLog.i(TAG, "Error while launching Document Preview " + ex.message)
        }
    }

    companion object {
        private val TAG = OfflineSigningDelegate::class.java.simpleName
        const val OFFLINE_COMPONENT_CLASS = "com.dalvoza.androidsdk.offline.DSMOfflineDelegate"
    }
}
