/*
 * Holds an access token, its type, refresh token and expiry count.
 */
package com.dalvoza.androidsdk.domain.rest.model

data class AuthToken(
    val access_token: String,
    val token_type: String,
    val refresh_token: String,
    val expires_in: Int
)
