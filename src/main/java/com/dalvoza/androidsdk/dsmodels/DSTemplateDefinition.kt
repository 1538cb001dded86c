package com.dalvoza.androidsdk.dsmodels

import java.util.Date

/**
 * Data class that contains detailed information about a DSTemplate.
 *
 * @property templateId Id of the template.
 * @property name Name of the template.
 * @property description Description of the template.
 * @property emailSubject Subject of the envelope email template.
 * @property emailBlurb Message of the envelope email template.
 * @property pageCount Total pages of all documents in the template.
 * @property lastModified Date when the envelope template was last modified.
 * @property uri Uri of the template.
 * @property envelopeId Id of the envelope.
 * @property recipients Recipients information of the template.
 * @property customFields Custom fields of the template.
 * @property documents Documents information of the template.
 * @property cacheable Cacheable object that contains expiration information of the template.
 * @property brandId Brand id of the envelope.
 * @property envelopeIdStamping Indicates whether envelope id stamping is enabled.
 */
data class DSTemplateDefinition(
    val templateId: String,
    var name: String? = null,
    var description: String? = null,
    var emailSubject: String? = null,
    var emailBlurb: String? = null,
    var pageCount: Int? = 0,
    var lastModified: Date? = null,
    var uri: String? = null,
    var envelopeId: String? = null,
    var recipients: List<DSTemplateRecipient>? = null,
    var customFields: DSCustomFields? = null,
    var documents: List<DSDocument>? = null,
    val cacheable: DSCacheable,
    var brandId: String? = null,
    var envelopeIdStamping: Boolean? = null
)
