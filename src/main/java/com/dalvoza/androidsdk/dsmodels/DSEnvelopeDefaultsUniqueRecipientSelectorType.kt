/*
 * Defines two selector constants, ROLE_NAME and RECIPIENT_ID, with their array cached once.
 */
package com.dalvoza.androidsdk.dsmodels

enum class DSEnvelopeDefaultsUniqueRecipientSelectorType{
    ROLE_NAME,
    RECIPIENT_ID;

    companion object {
        /**
         * Shared array: values() copies on each call, but callers mutating this array affect
         * everyone.
         */
        val values=DSEnvelopeDefaultsUniqueRecipientSelectorType.values()
    }
}
