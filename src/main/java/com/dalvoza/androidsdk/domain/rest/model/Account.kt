package com.dalvoza.androidsdk.domain.rest.model

// A JSON object representing the user account's details.
data class Account(
    val account_id: String,

    // Specifies whether this is the user's default account.
    val is_default: Boolean,

    // The name of this account.
    val account_name: String,

    // The base URI for transacting API calls on this account.
    val base_uri: String
)
