package com.dalvoza.androidsdk.exceptions

/**
 * DSSyncException is thrown when an exception happens during sync
 */
class DSSyncException(errorCode: String?, errorMsg: String?): DSException(errorCode = errorCode, errorMsg = errorMsg)
