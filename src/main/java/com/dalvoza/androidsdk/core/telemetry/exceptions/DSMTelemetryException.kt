package com.dalvoza.androidsdk.core.telemetry.exceptions

import com.dalvoza.androidsdk.core.exceptions.DSMException

/**
 * A custom exception class that extends [DSMException] and is used to represent
 * exceptions specifically related to telemetry operations within the DocuSign Mobile SDK.
 *
 * @param errorCode The error code associated with the exception.
 * @param errorMsg The error message describing the exception.
 */
class DSMTelemetryException(errorCode: String?, errorMsg: String?) :
    DSMException(errorCode, errorMsg)
