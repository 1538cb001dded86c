package com.dalvoza.androidsdk.domain.models

/**
 * Flags telling which parts of an envelope to include.
 */
data class EnvelopeFilter(
    val includeDocuments: Boolean,
    val includeRecipients: Boolean,
    val includeTabs: Boolean,
    val includeCustomFields: Boolean = false
)
