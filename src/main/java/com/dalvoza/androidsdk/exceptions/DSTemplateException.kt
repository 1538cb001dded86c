package com.dalvoza.androidsdk.exceptions

import com.dalvoza.androidsdk.core.util.Generated

/**
 * DSTemplateException is thrown when an exception happens during getting a template from the service.
 */
@Generated
class DSTemplateException(errorMsg: String?): DSException(errorMsg = errorMsg)
