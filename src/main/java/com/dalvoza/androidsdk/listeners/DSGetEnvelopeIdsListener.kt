package com.dalvoza.androidsdk.listeners

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 * Listener to handle events during finding a list of envelope IDs of the failed synced envelopes.
 *
 */
interface DSGetEnvelopeIdsListener {

    /**
     * Implement this method to get the list of envelope IDs it will get called when iteration will complete
     * or current envelope is completely synced.
     * @param envelopeIdList List of envelope Ids.
     */
    fun onComplete(envelopeIdList: List<String>)

    /**
     * Implement this method to get the DSEnvelopeException in completion after getting list of envelope Ids fails.
     * @param exception DSEnvelopeException.
     */
    fun onError(exception: DSEnvelopeException)
}
