package com.dalvoza.androidsdk.util

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMDocumentInfo
import com.dalvoza.androidsdk.core.util.Generated
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID

/**
 * This utils class is for pdf related validations
 */
@Generated
object PdfUtils {
    private const val TAG = "PdfUtils"

    private const val ONE_MB = 1048576L
    private const val MAX_FILE_SIZE_MB = 25L
    private const val MAX_PAGE_LIMIT = 2000

    @Throws(DSMEnvelopeException::class)
    fun checkPdfCreation(uri: String): DSMDocumentInfo {
        var renderer: PdfRenderer? = null

        val documentInfo = DSMDocumentInfo(0, 0, "")
        try {
            val newUri = URI(uri)
            val file = File(newUri)
            if (file.exists().not()) {
                throw DSMEnvelopeException(
                    "19",
                    "File not found at specified URI."
                )
            } else {
                try {
                    renderer = openRenderer(file)
                    documentInfo.size = file.length()
                } catch (e: Exception) {
                    // Encrypted files are decrypted into a temporary file before rendering
                    val context = DSMCore.getInstance().context
                    if (!DSISharedPreferences(context).isFileEncryptionEnabled) {
                        throw DSMEnvelopeException(
                            "19",
                            "File is not a valid, parseable, password-free PDF:" + e.message
                        )
                    }
                    var tempFile: File? = null
                    try {
                        val decryptedFile = DSMSecureFile.Builder(context, file).build()
                            .fileInputStream
                        tempFile =
                            File.createTempFile(UUID.randomUUID().toString(), ".temp.pdf", file.parentFile)
                        val outputStream = FileOutputStream(tempFile)
                        if (tempFile.exists()) {
                            decryptedFile.use { input ->
                                outputStream.use { output ->
                                    input?.copyTo(output)
                                }
                            }
                        }

                        renderer = openRenderer(tempFile)
                        documentInfo.size = file.length()
                        decryptedFile?.close()
                        outputStream.close()
                        tempFile.delete()
                    } catch (e: Exception) {
                        tempFile?.delete()
                        throw DSMEnvelopeException(
                            "19",
                            "File is not a valid, parseable, password-free PDF:" + e.message
                        )
                    }
                }
            }
            if (doesFileExceedSizeLimit(documentInfo.size)) {
                throw DSMEnvelopeException(
                    "19",
                    "Your document must be smaller than 25 MB."
                )
            }
            val pageCount = renderer!!.pageCount
            when {
                pageCount > MAX_PAGE_LIMIT -> {
                    throw DSMEnvelopeException(
                        "19",
                        "Your document must contain less than 2000 pages."
                    )
                }
                else -> {
                    documentInfo.pages = pageCount
                }
            }
            documentInfo.uri = newUri.toString()
            return documentInfo

        } catch (e: URISyntaxException) {
            throw DSMEnvelopeException(
                "19",
                "Invalid URI format:" + e.message
            )
        } catch (e: Exception) {
            throw DSMEnvelopeException(
                "19",
                "Unknown exception in loading document: " + e.message
            )
        } finally {
            renderer?.close()
        }
    }

    @Throws(DSMCoreException::class, IOException::class)
    fun isPDFDocValid(uri: String): Boolean {
        val file = File(uri)
        return if (file.exists().not()) {
            false
        } else {
            var decryptedFile: FileInputStream? = null
            var decryptedRenderer: PdfRenderer? = null
            try {
                val renderer = openRenderer(file)
                renderer.close()
                true
            } catch (e: Exception) {
                val context = DSMCore.getInstance().context
                if (!DSISharedPreferences(context).isFileEncryptionEnabled) {
                    return false
                }
                var tempFile: File? = null
                try {
                    decryptedFile = DSMSecureFile.Builder(context, file).build()
                        .fileInputStream
                    tempFile =
                        File.createTempFile(UUID.randomUUID().toString(), ".temp.pdf", file.parentFile)
                    val outputStream = FileOutputStream(tempFile)
                    decryptedFile.use { input ->
                        outputStream.use { output ->
                            input?.copyTo(output)
                        }
                    }

                    decryptedRenderer = openRenderer(tempFile)
                    decryptedFile?.close()
                    outputStream.close()
                    tempFile.delete()
                    true
                } catch (e: Exception) {
                    tempFile?.delete()
                    false
                }
            } finally {
                decryptedFile?.close()
                decryptedRenderer?.close()
            }
        }
    }

    /** Opens a renderer on [file]; the descriptor is closed if the renderer can't be made. */
    private fun openRenderer(file: File): PdfRenderer {
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
    }

    private fun doesFileExceedSizeLimit(fileSize: Long): Boolean {
        return (fileSize / ONE_MB) > MAX_FILE_SIZE_MB
    }

    fun isPDFValid(file: File): Boolean {
        return try {
            val renderer = openRenderer(file)
            renderer.close()
            true
        } catch (e: Exception) {
            false
        }
    }
}
