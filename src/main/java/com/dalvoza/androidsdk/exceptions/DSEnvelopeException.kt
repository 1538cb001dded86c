package com.dalvoza.androidsdk.exceptions

/**
 * DSEnvelopeException is thrown when a Envelope exception happens
 */
class DSEnvelopeException(errorCode: String?, errorMsg: String?): DSException(errorCode = errorCode, errorMsg = errorMsg) {

    /**
     * Error codes an envelope exception carries.
     */
    object DSEnvelopeExceptionCode {
        /** An envelope could not be deleted ([DSErrorCodes.ENVELOPE_DELETE_ENVELOPE_ERROR]). */
        const val INVALID_DELETION = "22"
    }
}
