package com.dalvoza.androidsdk

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.dalvoza.standin.StandInPdf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream
import java.io.IOException

/**
 * Android's PdfRenderer runs the device's native PDF library, which Robolectric lacks: this shadow
 * (registered in robolectric.properties) accepts a file that is a PDF and counts its pages.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    private var pages = 0

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        if (!String(bytes.copyOf(minOf(5, bytes.size)), Charsets.ISO_8859_1).startsWith("%PDF-")) {
            throw IOException("file not in PDF format or corrupted")
        }
        pages = StandInPdf.pageCount(bytes)
    }

    @Implementation
    fun getPageCount(): Int = pages

    @Implementation
    fun close() = Unit
}
