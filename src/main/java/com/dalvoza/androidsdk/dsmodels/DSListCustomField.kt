package com.dalvoza.androidsdk.dsmodels

import java.util.ArrayList

/**
* Contains a single item that represents a custom field on an envelope. This is a sub-template for the EnvelopeDefinition.
*/
data class DSListCustomField(val fieldId: Long,
           val name: String,
           val value: String,
            val listItems: ArrayList<String>?,
            val required: Boolean?,
           val show: Boolean? = false)
