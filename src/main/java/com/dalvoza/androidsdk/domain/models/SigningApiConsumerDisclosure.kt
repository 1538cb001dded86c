package com.dalvoza.androidsdk.domain.models

/**
 * All four fields are non-null, so a missing value cannot be represented.
 */
data class SigningApiConsumerDisclosure(
    val senderName: String,
    val senderCompany: String,
    val esignAgreement: String,
    val accountEsignId: String
)
