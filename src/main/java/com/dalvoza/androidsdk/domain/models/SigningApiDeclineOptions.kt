package com.dalvoza.androidsdk.domain.models

/**
 * reasonChoices is an Array, so equals and hashCode compare it by reference, not contents.
 */
data class SigningApiDeclineOptions(
    val canUseOwnReason: Boolean,
    val reasonIsRequired: Boolean,
    val canWithdrawConsent: Boolean,
    val reasonChoices: Array<String>
)
