package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 * Listener to handle events during completed envelope downloading
 *
 */
interface DSDownloadCompletedEnvelopeListener {

    /**
     * Implement this method to get the envelopeId and fileUri if completed envelope downloading successfully.
     * @param envelopeId envelope ID
     * @param fileUri file uri
     */
    fun onSuccess(envelopeId: String, fileUri: String)

    /**
     * Implement this method to get the DSEnvelopeException in completion after completed envelope downloading fails.
     * @param exception DSEnvelopeException
     */
    fun onError(exception: DSEnvelopeException)
}
