package com.dalvoza.androidsdk.dsmodels

/**
 * Data class that specifies the template filters that will be used to fetch and filter
 * user's own accessible templates. (e.g. Fetching and filtering my own templates)
 *
 * @property includeDocuments Indicates whether documents should be included when fetching and filtering user's accessible templates.
 * @property includeTabs Indicates whether tabs should be included when fetching and filtering user's accessible templates.
 * @property includePowerForms Indicates whether power forms templates should be included when fetching and filtering user's accessible templates.
 * @property includeTemplateFavoriteStatus Indicates whether the template favorite status should be included when fetching and filtering user's accessible templates.
 */
data class DSTemplateFilter(
    val includeDocuments: Boolean,
    val includeTabs: Boolean,
    val includePowerForms: Boolean = false,
    val includeTemplateFavoriteStatus: Boolean = false
)
