/*
 * Mutable envelope description holding documents, recipients, email subject and blurb, custom
 * fields, branding and status; every property is nullable and starts null, so any field left unset
 * stays null.
 */
package com.dalvoza.androidsdk.domain.rest.model

import com.dalvoza.esign.model.CustomFields
import com.dalvoza.esign.model.EnvelopeDocument
import com.dalvoza.esign.model.Recipients

class EnvelopeRequest {
    var customFields: CustomFields? = null
    var emailBlurb: String? = null
    var emailSubject: String? = null
    var envelopeIdStamping: Boolean? = null
    var createdDateTime: String? = null
    var envelopeId: String? = null
    var transactionId: String? = null
    var documents: List<EnvelopeDocument>? = null
    var recipients: Recipients? = null
    var status: String? = null
    var sentDateTime: String? = null
    var brandId: String? = null
}
