/*
 * REST failure that carries a numeric responseCode alongside the inherited string code and an
 * optional message.
 */
package com.dalvoza.androidsdk.core.exceptions

class DSMRestException(
    val responseCode: Int,
    errorCode: String?,
    errorMsg: String? = null
) : DSMException(errorCode, errorMsg)
