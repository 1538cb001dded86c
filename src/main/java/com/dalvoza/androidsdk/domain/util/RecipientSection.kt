package com.dalvoza.androidsdk.domain.util

/**
 * Where a recipient stands in an envelope's routing: signing now, done, or waiting for a later turn.
 */
enum class RecipientSection {
    CURRENT,
    COMPLETED,
    WAITING
}
