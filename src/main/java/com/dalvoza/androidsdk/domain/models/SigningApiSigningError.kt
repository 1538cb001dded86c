/*
 * Groups a signing error's title, message, reload flag and nullable redirect URL.
 */
package com.dalvoza.androidsdk.domain.models

internal data class SigningApiSigningError(
    val title: String?,
    val errorMessage: String?,
    val reload: Boolean,
    val redirectUrl: String?
)
