package com.dalvoza.androidsdk.domain.models

/**
 * Holds a single flag, so equality depends only on canFinish.
 */
data class SigningApiCanFinishChanged(
    val canFinish: Boolean
)
