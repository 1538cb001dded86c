package com.dalvoza.androidsdk.exceptions

/**
 * DSEnvelopeException is thrown when a Envelope exception happens
 */
class DSEnvelopeException(errorCode: String?, errorMsg: String?): DSException(errorCode = errorCode, errorMsg = errorMsg)
