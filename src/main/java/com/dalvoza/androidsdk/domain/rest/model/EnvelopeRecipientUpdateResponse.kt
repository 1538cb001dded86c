package com.dalvoza.androidsdk.domain.rest.model

/**
 * Reply to updating an envelope's recipients: one result per recipient, each with its errors.
 */
class EnvelopeRecipientUpdateResponse {
    var recipientUpdateResults: List<RecipientUpdateResults>? = null
        private set
}
