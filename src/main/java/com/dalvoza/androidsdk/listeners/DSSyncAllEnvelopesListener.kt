package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSException
import com.dalvoza.androidsdk.exceptions.DSSyncException

/**
 * Listener to handle events during synchronization of all the envelopes.
 *
 */
interface DSSyncAllEnvelopesListener {

    /**
     * Implement this method to know when current envelope synchronization started.
     */
    fun onStart()

    /**
     * Implement this method to know when once current envelope synchronization successfully done.
     * @param localEnvelopeId local envelope ID of currently synchronized envelope.
     * @param serverEnvelopeId server envelope ID of currently synchronized envelope.
     */
    fun onEnvelopeSyncSuccess(localEnvelopeId: String, serverEnvelopeId: String)

    /**
     * Implement this method to know when once current envelope synchronization is failed for some reason and will get retry.
     * @param exception DSSyncException
     * @param localEnvelopeId local envelope ID of currently synchronized envelope.
     * @param syncRetryCount retry count
     */
    fun onEnvelopeSyncError(exception: DSSyncException, localEnvelopeId: String, syncRetryCount: Int?)

    /**
     * @description Implement this method to know when every envelope synchronization is finished or iteration is done for all failed-synced envelopes.
     * @param failedEnvelopeIdList List of all the failed synced envelope IDs.
     */
    fun onComplete(failedEnvelopeIdList: List<String>?)

    /**
     * Implement this method to get the DSException when synchronization fails.
     * @param exception DSException
     */
    fun onError(exception: DSException)
}
