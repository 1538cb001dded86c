// Stand-in for the optional offline signing component (not the real one), at the class name that
// OfflineSigningDelegate.initPDFTron loads by reflection when DocuSign.init runs. The real component sets up its
// PDF library with the integrator key here; the stand-in has nothing to set up.
package com.dalvoza.androidsdk.offline

import android.content.Context
import com.dalvoza.androidsdk.core.network.model.DSMNetworkConfig
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryConfig

object DSMOfflineDelegate {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun initPDFTron(
        context: Context,
        integratorKey: String?,
        telemetryConfig: DSMTelemetryConfig,
        networkConfig: DSMNetworkConfig
    ) = Unit
}
