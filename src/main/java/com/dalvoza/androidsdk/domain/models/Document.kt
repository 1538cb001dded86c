package com.dalvoza.androidsdk.domain.models

import com.dalvoza.androidsdk.core.util.Generated

import java.io.InputStream

@Generated
data class Document(
    val templateId: String,
    val accountId: String,
    val documentId: String,
    val name: String,
    val pages: Int,
    val order: Int,
    val byteStream: InputStream?,
    val size: Long?,
    val type: String?,
    var uri: String?
)
