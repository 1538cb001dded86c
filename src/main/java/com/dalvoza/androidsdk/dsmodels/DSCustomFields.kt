package com.dalvoza.androidsdk.dsmodels

/**
 * This class contains the custom fields info.
 *
 * @param listCustomFields the list Custom fields.
 * @param textCustomFields the text Custom fields.
 */
data class DSCustomFields(
    val listCustomFields: MutableList<DSListCustomField>?,
    val textCustomFields: MutableList<DSTextCustomField>?
)
