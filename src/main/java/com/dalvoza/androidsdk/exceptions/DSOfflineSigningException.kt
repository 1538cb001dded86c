package com.dalvoza.androidsdk.exceptions

import com.dalvoza.androidsdk.core.util.Generated

/**
 * DSOfflineSigningException is thrown when an exception happens during Offline Signing flow.
 */
@Generated
class DSOfflineSigningException(errorMsg: String?): DSException(errorMsg = errorMsg)
