package com.dalvoza.androidsdk.exceptions

import com.dalvoza.androidsdk.core.util.Generated

/**
 * This is thrown when a call to the DocuSignSDK was made before DocuSign was initialized properly.
 */
@Generated
class DocuSignNotInitializedException(errorMsg: String): DSException(errorMsg = errorMsg)
