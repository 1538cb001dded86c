/*
 * Lets telemetry check credentials by returning the AuthUtils Single that reports whether the
 * access token or API password is valid.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryDelegate
import com.dalvoza.androidsdk.domain.util.AuthUtils

import io.reactivex.Single

class TelemetryDelegate : DSMTelemetryDelegate() {
    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
        return AuthUtils.isAccessTokenOrPasswordValid()
    }
}
