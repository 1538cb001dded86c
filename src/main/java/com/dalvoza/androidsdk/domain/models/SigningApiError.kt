package com.dalvoza.androidsdk.domain.models

/**
 * Error message the signing page sends; value is the text to show.
 */
data class SigningApiError(
    val value: String?
)
