package com.dalvoza.androidsdk.dsmodels

/**
 * Data class that contains information about a DocuSign template.
 *
 * @property templateId Id of the template.
 * @property templateName Name of the template.
 * @property documentUri Document uri of the template.
 */
data class DSTemplate(
    val templateId: String,
    val templateName: String?,
    val documentUri: String? = null
)
