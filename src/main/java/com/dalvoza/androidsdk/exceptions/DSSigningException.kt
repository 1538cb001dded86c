package com.dalvoza.androidsdk.exceptions

/**
 * DSSigningException is thrown when an exception happens during signing.
 * It might happen on Online or Offline Signing.
 */
class DSSigningException(errorMsg: String?): DSException(errorMsg = errorMsg)
