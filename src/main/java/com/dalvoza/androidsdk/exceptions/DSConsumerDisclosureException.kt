package com.dalvoza.androidsdk.exceptions

import com.dalvoza.androidsdk.core.util.Generated

/**
 * DSConsumerDisclosureException is thrown when an exception happens during getting a disclosure.
 */
@Generated
class DSConsumerDisclosureException(errorMsg: String?): DSException(errorMsg = errorMsg)
