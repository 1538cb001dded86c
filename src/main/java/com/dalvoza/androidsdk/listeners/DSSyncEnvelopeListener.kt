package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSSyncException

/**
 * Listener to handle events during synchronization of envelope.
 *
 */
interface DSSyncEnvelopeListener {

    /**
     * Implement this method to know when the current envelope synchronization is successfully done.
     * @param localEnvelopeId local envelope ID of currently synchronized envelope.
     * @param serverEnvelopeId server envelope ID of currently synchronized envelope.
     */
    fun onSuccess(localEnvelopeId: String, serverEnvelopeId: String)

    /**
     * Implement this method to get the DSSyncException in completion when envelope synchronization is failed for some reason and will get retry.
     * @param exception DSSyncException which holds all necessary details about exception.
     * @param localEnvelopeId local envelope ID of currently synchronized envelope.
     * @param syncRetryCount retry count
     */
    fun onError(exception: DSSyncException, localEnvelopeId: String, syncRetryCount: Int?)
}
