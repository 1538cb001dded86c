package com.dalvoza.androidsdk.dsmodels

/**
 * Use DSUser instances to represent users that can be authenticated and do tasks in the Docusign Android SDK.
 *
 * In addition to private instances that User instance consists of the following fields:
 *
 * - userId - unique ID of DSUser
 * - name - name of user
 * - email - User email
 * - accountId - account ID for the user
 * - accounts - the collection of the user's DocuSign accounts
 *
 */
data class DSUser (
        val userId: String,
        var name: String,
        val email: String,
        var accountId: String,
        val accounts: List<DSAccount>)
