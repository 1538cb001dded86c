package com.dalvoza.androidsdk.dsmodels

/**
 * Model class to represent the list of DocuSign templates
 *
 * @param templates The list of [DSTemplate] for the DocuSign account
 * @param resultTemplatesSize The number of templates in the response.
 * @param totalTemplatesSize Indicates the total number of templates available in
 *   the account
 */
data class DSTemplates(
    val templates: List<DSTemplate>,
    val resultTemplatesSize: Int,
    val totalTemplatesSize: Int
)
