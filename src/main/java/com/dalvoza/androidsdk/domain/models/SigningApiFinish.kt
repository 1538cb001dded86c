package com.dalvoza.androidsdk.domain.models

/**
 * Holds a single flag, so equality and hashCode depend only on finished.
 */
data class SigningApiFinish(
    val finished: Boolean
)
