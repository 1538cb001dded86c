/*
 * Core-module exception; errorCode defaults to null so callers may pass only a message.
 */
package com.dalvoza.androidsdk.core.exceptions

open class DSMCoreException(errorCode: String? = null, errorMsg: String?) :
    DSMException(errorCode, errorMsg)
