package com.dalvoza.androidsdk.domain.listeners

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 * Listener for the result of writing a cached envelope to the DB.
 */
interface UpdateDSEnvelopeListener {
    /**
     * Called with the ID of the envelope once its row is written.
     */
    fun onComplete(envelopeId: String)

    fun onError(exception: DSEnvelopeException)
}
