package com.dalvoza.androidsdk.domain.telemetry

import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryDelegate
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.domain.util.AuthUtils

import io.reactivex.Single

@Generated
open class DSMAppTelemetryDelegate : DSMTelemetryDelegate() {

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> = AuthUtils.isAccessTokenOrPasswordValid()

    override val appName: String get() = "Android"

    override val eventType: String get() = "DocuSign.Monitoring.Android"

    override fun isAppTelemetry(): Boolean = true
}
