package com.dalvoza.androidsdk.exceptions

import com.dalvoza.androidsdk.core.util.Generated

/**
 * DSRestException is thrown when an exception happens on Rest call.
 */
@Generated
class DSRestException(val responseCode: Int,
                      errorCode: String?,
                      errorMsg: String? = null) : DSException(errorCode, errorMsg)
