/*
 * Reports a recipient update: both ids on success, or the envelope exception on failure.
 */
package com.dalvoza.androidsdk.domain.listeners

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

interface UpdateEnvelopeRecipientListener {
    fun onComplete(recipientId: String, envelopeId: String)
    fun onError(exception: DSEnvelopeException)
}
