/*
 * Holds the tokens and expiry of a signed-in session. A non-empty apiPassword marks the session as
 * legacy.
 */
package com.dalvoza.androidsdk.domain.models

data class AuthSession(
    var accessToken: String?,
    var refreshToken: String?,
    val accessTokenExpiryTime: Long?,
    var apiPassword: String?
) {
    fun isLegacy() = !apiPassword.isNullOrEmpty()

    /**
     * True only for a legacy session whose expiry is set and has already passed, in epoch
     * milliseconds.
     */
    fun isLegacyAuthExpired(): Boolean {
        return !apiPassword.isNullOrEmpty() && accessTokenExpiryTime != null &&
                (System.currentTimeMillis() > accessTokenExpiryTime)
    }
}
