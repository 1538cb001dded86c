// Part of the stand-in server for the example and the tests (not a real server, nor a PDF or image library): builds
// small valid PDF files and PNG images by hand, since the project ships no sample document. StandInServer also uses
// it to count a document's pages and to build the combined document of several PDFs.
package com.dalvoza.standin

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object StandInPdf {

    /** A valid PDF (header, objects, xref table, trailer) with one US Letter page per text, showing that text. */
    fun pdf(vararg pageTexts: String): ByteArray {
        require(pageTexts.isNotEmpty()) { "A PDF needs at least one page" }
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream for each text.
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pageTexts.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] " +
                "/Count ${pageTexts.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        pageTexts.forEachIndexed { i, text ->
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            val stream = "BT /F1 18 Tf 72 720 Td (${escape(text)}) Tj ET"
            objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
        }
        val out = ByteArrayOutputStream()
        fun write(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            out.size().also { write("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.size()
        write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /** The text of each page of a PDF made by [pdf], in page order. */
    fun pageTexts(pdf: ByteArray): List<String> =
        Regex("""\(((?:\\.|[^\\)])*)\) Tj""").findAll(String(pdf, Charsets.ISO_8859_1))
            .map { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") }.toList()

    /**
     * Where [pdf] draws the character at [index] of a page's text, in points from the page's top left: the line
     * starts 72 from the left and its baseline is 72 below the top; Helvetica's characters are taken as 10 wide.
     */
    fun textPosition(index: Int): Pair<Int, Int> = (72 + 10 * index) to 72

    /** The number of pages of a PDF, counted from its page objects; 1 when none can be seen (e.g. compressed). */
    fun pageCount(pdf: ByteArray): Int =
        Regex("/Type\\s*/Page(?![A-Za-z])").findAll(String(pdf, Charsets.ISO_8859_1)).count().coerceAtLeast(1)

    /** Whether the bytes start like a PDF file. */
    fun isPdf(bytes: ByteArray): Boolean = String(bytes.copyOf(minOf(5, bytes.size)), Charsets.ISO_8859_1) == "%PDF-"

    /** A valid grayscale PNG: white, with a dark stroke across the middle (a stand-in signature or initials). */
    fun png(width: Int = 120, height: Int = 40): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0) // filter type: none
            for (x in 0 until width) raw.write(if (y in height / 2 - 1..height / 2 && x in 4 until width - 4) 0 else 255)
        }
        val pixels = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val typeAndData = type.toByteArray(Charsets.ISO_8859_1) + data
            out.write(int32(data.size))
            out.write(typeAndData)
            out.write(int32(CRC32().apply { update(typeAndData) }.value.toInt()))
        }
        // IHDR: size, 8-bit depth, colour type 0 (grayscale), default compression, filter and no interlace.
        chunk("IHDR", int32(width) + int32(height) + byteArrayOf(8, 0, 0, 0, 0))
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    /** PDF string escapes; characters outside printable ASCII become '?', since the font is used without encoding. */
    private fun escape(text: String) = buildString {
        for (c in text) when {
            c == '\\' || c == '(' || c == ')' -> append('\\').append(c)
            c in ' '..'~' -> append(c)
            else -> append('?')
        }
    }
}
