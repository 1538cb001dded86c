package com.dalvoza.androidsdk.exceptions

/**
 * DSAuthenticationException is thrown when an exception happens during authenticating the user.
 */
class DSAuthenticationException(
    errorMsg: String?
) : DSException(errorMsg = errorMsg)
