package com.dalvoza.androidsdk.dsmodels

/**
 * Recipient.type, enum
 */
enum class DSRecipientType {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal() and values() order.
     */
    SIGNER,
    SEAL,
    AGENT,
    EDITOR,
    INTERMEDIARY,
    CARBON_COPY,
    CERTIFIED_DELIVERY,
    IN_PERSON_SIGNER;
    companion object {
        val values = values() // cache to ensure we don't create a new array on every call
    }
}
