package com.dalvoza.androidsdk.util

/**
 * Mode the SDK runs in, given to DocuSign.init.
 */
enum class DSMode {
    DEBUG,
    PRODUCTION
}
