package com.dalvoza.androidsdk.dsmodels

/**
* Default values for a single recipient of an envelope.
*/
data class DSRecipientDefault(var recipientEmail: String,
                              val recipientName: String,
                              val inPersonSignerName: String?,
                              var inPersonSignerEmail: String?,
                              val recipientId: String?,
                              val recipientRoleName: String?,
                              val recipientSelectorType: DSEnvelopeDefaultsUniqueRecipientSelectorType)
