package com.dalvoza.androidsdk.core.exceptions

import com.dalvoza.androidsdk.core.util.Generated

@Generated
class DSMSecurityException(errorCode: String?, errorMsg: String?)
    : DSMException(errorCode, errorMsg)
