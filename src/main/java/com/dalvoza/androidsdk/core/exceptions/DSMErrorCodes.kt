/*
 * Integer error codes in the 800 range for secure-file failures, numbered downward from 802.
 */
package com.dalvoza.androidsdk.core.exceptions

/**
 * Please use 8 code starts with 8
 */
object DSMErrorCodes {
    const val SECURE_FILE_FILE_NOT_EXISTS_ERROR: Int = 802
    const val SECURE_FILE_ENCRYPTED_FILE_NOT_EXISTS_ERROR: Int = 801
    const val SECURE_FILE_CREATE_ERROR: Int = 800
}
