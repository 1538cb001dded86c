package com.dalvoza.androidsdk.exceptions

/**
 * DSException is the base class for all exceptions in the Docusign Android SDK
 */
open class DSException(
    val errorCode: String? = null,
    val errorMsg: String?
) : Exception(errorMsg)
