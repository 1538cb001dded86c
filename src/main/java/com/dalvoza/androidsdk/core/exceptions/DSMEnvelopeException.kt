/*
 * Envelope-related exception that requires an error code and a message, either of which may be
 * null.
 */
package com.dalvoza.androidsdk.core.exceptions

class DSMEnvelopeException(errorCode: String?, errorMsg: String?) :
    DSMException(errorCode, errorMsg)
