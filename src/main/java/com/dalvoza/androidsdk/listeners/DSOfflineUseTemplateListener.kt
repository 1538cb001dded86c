package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSTemplateException

/**
 * Listener used when use template offline.
 *
 */

interface DSOfflineUseTemplateListener {

    /**
     * Implement this method if "Use template" for current cached template is successfully done.
     * @param envelopeId envelope Id of current template
     */
    fun onComplete(envelopeId: String)

    /**
     * Implement this method if "Use template" for current cached template is cancelled.
     * This method can get called even if compose view is cancelled.
     * If copied DSCacheEnvelope still exists, it is returned in the method.
     * If any error occurs during this process, call exception
     * @param templateId cached template Id
     * @param envelopeId envelope Id copied from cached template.
     */
    fun onCancel(templateId: String, envelopeId: String?)

    /**
     * Implement this method to get the DSTemplateException in completion after the sign " Use template" fails.
     * @param exception DSTemplateException
     */
    fun onError(exception: DSTemplateException)
}
