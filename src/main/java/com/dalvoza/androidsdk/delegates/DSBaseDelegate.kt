package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.exceptions.DSTemplateException

/**
 * Base of the SDK's public delegates.
 */
abstract class DSBaseDelegate {

    /**
     * The template error a failed REST call reports: the server's message when it sent one,
     * otherwise the failure's own message.
     */
    protected fun handleApiException(throwable: Throwable): DSTemplateException =
        DSTemplateException(throwable.toDSException()?.errorMsg ?: throwable.message)
}
