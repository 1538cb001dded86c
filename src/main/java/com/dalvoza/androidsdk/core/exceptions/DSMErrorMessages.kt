/*
 * Fixed error message strings. Two of them share names with the secure-file codes in
 * DSMErrorCodes. The authentication message has no matching code.
 */
package com.dalvoza.androidsdk.core.exceptions

object DSMErrorMessages {
    const val SECURE_FILE_FILE_NOT_EXISTS_ERROR: String = "File does not exist"
    const val SECURE_FILE_ENCRYPTED_FILE_NOT_EXISTS_ERROR: String =
        "Encrypted file does not exists"
    const val AUTHENTICATION_ERROR_AUTH_FAILED: String =
        "Failed to authenticate user. Please login to continue"
}
