package com.dalvoza.androidsdk.domain.db.models

import com.dalvoza.androidsdk.util.RecipientStatus

/**
 * A model representing a notary host inside an envelope.
 *
 * This class holds the notary host's personal information.
 */
data class NotaryHost (
    var notaryHostName: String? = null,
    var notaryHostEmail: String? = null,
    var notaryHostRecipientId: Long? = null,
    var notaryHostRecipientIdGuid: String? = null,
    var notaryHostUserId: String? = null,
    var notaryHostRoleName: String? = null,
    var notaryHostStatus: RecipientStatus
)
