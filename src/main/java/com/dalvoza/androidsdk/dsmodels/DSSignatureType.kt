package com.dalvoza.androidsdk.dsmodels

/**
 * What a drawing captures: a signature or initials.
 */
enum class DSSignatureType {
    SIGNATURE,
    INITIALS
}
