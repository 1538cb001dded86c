package com.dalvoza.androidsdk.core.network.model

/**
 * Error body the REST server sends with a failed call.
 */
data class ErrorResponse(val errorCode: String?, val message: String?)
