package com.dalvoza.androidsdk.domain.rest.model

// UserInfo model that represents the logged in user and their accounts
data class UserInfo(
    val sub: String,
    val name: String,
    val given_name: String,
    val family_name: String,
    val created: String,
    val email: String,
    val accounts: List<Account>
)
