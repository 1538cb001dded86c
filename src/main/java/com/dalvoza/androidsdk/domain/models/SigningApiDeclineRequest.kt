package com.dalvoza.androidsdk.domain.models

/**
 * reason may be null, but consentWithdrawn must always be supplied.
 */
data class SigningApiDeclineRequest(
    val reason: String?,
    val consentWithdrawn: Boolean
)
