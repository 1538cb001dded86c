package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSTemplateException

/**
 * Listener used when using online signing template.
 *
 */
interface DSOnlineUseTemplateListener {

    /**
     * Implement this method if "Use template" is successfully done.
     * If [onlySent] is TRUE Compose view is skipped and envelope is sent based on your setting. (Except for template has placeholders)
     * If [onlySent] is FALSE envelope has been composed but not sent. So you can use DSComposeAndSendEnvelopeListener to send envelope in this case.
     * @param envelopeId envelope ID of template.
     * @param onlySent envelope is sent or not.
     */
    fun onComplete(envelopeId: String, onlySent: Boolean)

    /**
     * implement this method to get envelope id
     *
     * @param envelopeId envelope ID
     */
    fun onStart(envelopeId: String)

    /**
     * Implement this method to get filled envelope ID and DSTemplateException in completion after the "Use Template" fails.
     * @param envelopeId envelope ID of failed envelope
     * @param exception DSTemplateException
     */
    fun onError(envelopeId: String?, exception: DSTemplateException)

    /**
     * Implement this method if "Use template" is cancelled.
     * This method can get called even if compose view is cancelled.
     */
    fun onCancel(envelopeId: String, recipientId: String)

    /**
     * @description Implement this method for knowing when supervisor sign a  template in batch mode (not last recipient).
     * @param envelopeId Envelope ID of template.
     * @param recipientId recipient ID of successful signing.
     */
    fun onRecipientSigningSuccess(envelopeId: String, recipientId: String)

    /**
     * @description Implement this method for knowing when supervisor failed to sign a template in batch mode.
     * @param envelopeId Envelope ID of template.
     * @param recipientId recipient ID of failed signing.
     * @param exception DSTemplateException
     */
    fun onRecipientSigningError(envelopeId: String, recipientId: String, exception: DSTemplateException)
}
