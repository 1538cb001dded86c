/*
 * Holds one envelope's metadata, documents and recipients as a data class, so equality and copy()
 * cover every field; only envelopeId and status are non-null.
 */
package com.dalvoza.androidsdk.domain.models

import com.dalvoza.androidsdk.dsmodels.DSCustomFields
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.util.EnvelopeStatus

/**
 * Recipients, custom fields and envelopeIdStamping are var and can be reassigned after
 * construction; all date-times stay unparsed strings.
 */
data class Envelope(
    val envelopeId: String,
    val status: EnvelopeStatus,
    val emailBlurb: String?,
    val emailSubject: String?,
    val is21CFRPart11: String?,
    val senderName: String?,
    val senderEmail: String?,
    val senderUserId: String?,
    val signerCanSignOnMobile: Boolean?,
    val brandId: String?,
    val createdDateTime: String?,
    val initialSentDateTime: String?,
    val completedDateTime: String?,
    val lastModifiedDateTime: String?,
    val voidedDateTime: String?,
    val voidReason: String?,
    val documentsUri: String?,
    val documents: List<DSDocument>?,
    var recipients: List<DSEnvelopeRecipient>?,
    var customFields: DSCustomFields?,
    var envelopeIdStamping: Boolean?
)
