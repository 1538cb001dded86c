package com.dalvoza.androidsdk.core.util

/**
 * Holds the size, page count and uri of a document.
 */
data class DSMDocumentInfo(
    var size: Long,
    var pages: Int,
    var uri: String
)
