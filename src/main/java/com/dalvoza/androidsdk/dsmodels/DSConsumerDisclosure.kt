/*
 * Holds a nullable e-sign flag, company name and agreement text.
 */
package com.dalvoza.androidsdk.dsmodels

data class DSConsumerDisclosure(
    var enableEsign: Boolean?,
    var companyName: String?,
    var esignAgreement: String?
)
