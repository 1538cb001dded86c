package com.dalvoza.androidsdk.core.util

/**
 * Logging mode of DSMLog, chosen from DSMode by name.
 */
enum class DSMMode {
    DEBUG,
    PRODUCTION
}
