package com.dalvoza.androidsdk.domain.rest.util

import com.dalvoza.androidsdk.core.util.Generated

import java.io.FileInputStream

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.Util

import okio.BufferedSink
import okio.Okio
import okio.Source

@Generated
object RequestBodyUtil {
    fun create(mediaType: MediaType?, inputStream: FileInputStream): RequestBody {
        return object : RequestBody() {
            private var contentLength: Long = -1

            override fun contentType(): MediaType? {
                return mediaType
            }

            override fun contentLength(): Long {
                return contentLength
            }

            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null
                try {
                    source = Okio.source(inputStream)
                    if (source != null) {
                        contentLength = sink.writeAll(source)
                    }
                } finally {
                    Util.closeQuietly(source)
                }
            }
        }
    }
}
