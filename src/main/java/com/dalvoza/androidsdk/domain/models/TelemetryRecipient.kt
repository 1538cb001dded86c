/*
 * Holds a recipient's id and DSRecipientType, with routing order and role name left nullable.
 */
package com.dalvoza.androidsdk.domain.models

import com.dalvoza.androidsdk.dsmodels.DSRecipientType

internal data class TelemetryRecipient(
    val recipientId: String,
    val type: DSRecipientType,
    val routingOrder: Int?,
    val roleName: String?,
)
