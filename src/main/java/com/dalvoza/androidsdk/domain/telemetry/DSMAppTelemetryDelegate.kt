package com.dalvoza.androidsdk.domain.telemetry

import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryDelegate
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.domain.util.AuthUtils

import io.reactivex.Single

@Generated
open class DSMAppTelemetryDelegate : DSMTelemetryDelegate() {

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> = AuthUtils.isAccessTokenOrPasswordValid()

    override fun getAppName(): String = "Android"

    override fun getEventType(): String = "DocuSign.Monitoring.Android"

    override fun isAppTelemetry(): Boolean = true
}
