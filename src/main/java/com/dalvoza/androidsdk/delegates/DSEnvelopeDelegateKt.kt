/*
 * Maps any Throwable to a DSException for callers, or to null when its type is neither of the two
 * handled.
 */
@file:JvmName("DSEnvelopeDelegateKt")

package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.exceptions.DSMRestException
import com.dalvoza.androidsdk.exceptions.DSException

/**
 * The Extension method to return [DSException] from [Throwable]
 */
internal fun Throwable.toDSException(): DSException? =
    if (this is DSMRestException) {
        // Keeps only the REST error code and message.
        DSException(this.errorCode, this.errorMsg)
    } else if (this is DSException) {
        this
    } else null
