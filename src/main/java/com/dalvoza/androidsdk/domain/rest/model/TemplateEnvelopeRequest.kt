/*
 * Like the envelope request but with no document list: it names a template by id and lists
 * template roles, beside recipients, email text, custom fields and status, all nullable and
 * starting null.
 */
package com.dalvoza.androidsdk.domain.rest.model

import com.dalvoza.esign.model.CustomFields
import com.dalvoza.esign.model.Recipients
import com.dalvoza.esign.model.TemplateRole

class TemplateEnvelopeRequest {
    var customFields: CustomFields? = null
    var emailBlurb: String? = null
    var emailSubject: String? = null
    var envelopeIdStamping: Boolean? = null
    var createdDateTime: String? = null
    var envelopeId: String? = null
    var recipients: Recipients? = null
    var status: String? = null
    var sentDateTime: String? = null
    var brandId: String? = null
    var templateId: String? = null
    var templateRoles: List<TemplateRole>? = null
}
