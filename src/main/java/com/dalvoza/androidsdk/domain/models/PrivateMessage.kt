/*
 * Holds a required message text with optional sender and company names.
 */
package com.dalvoza.androidsdk.domain.models

data class PrivateMessage(
    val senderName: String?,
    val companyName: String?,
    val message: String
)
