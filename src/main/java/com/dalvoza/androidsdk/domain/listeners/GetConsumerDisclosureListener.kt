/*
 * Receives the result of fetching the consumer disclosure: the disclosure model on success, or a
 * disclosure-specific exception on failure.
 */
package com.dalvoza.androidsdk.domain.listeners

import com.dalvoza.androidsdk.dsmodels.DSConsumerDisclosure
import com.dalvoza.androidsdk.exceptions.DSConsumerDisclosureException

interface GetConsumerDisclosureListener {

    fun onComplete(consumerDisclosure: DSConsumerDisclosure)

    fun onError(exception: DSConsumerDisclosureException)

}
