/*
 * Base exception holding an optional string code and a message. The message is also passed to
 * Exception as its message.
 */
package com.dalvoza.androidsdk.core.exceptions

open class DSMException(
    val errorCode: String? = null,
    val errorMsg: String?
) :
    Exception(errorMsg)
