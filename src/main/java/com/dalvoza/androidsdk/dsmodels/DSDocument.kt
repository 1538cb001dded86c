package com.dalvoza.androidsdk.dsmodels

import android.content.Context
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.Display
import com.dalvoza.androidsdk.util.PdfUtils
import java.io.File
import java.net.URI
import java.util.UUID

/**
 * This class represents API Document.
 * It contains all the information about a Document.
 *
 * @param documentId a unique identifier of a document.
 * @param name       a name of a document.
 * @param uri        a document uri.
 * @param pages      a number of pages in a document.
 */
class DSDocument internal constructor(
    val documentId: String,
    val name: String,
    val uri: String,
    var pages: Int? = 1
) {
    companion object {
        private var TAG = "DSDocument"
        const val CONTENT = "content"
        const val FILE_PATH_NAMESPACE = "/docusign/"
    }

    /**
     * order: order of the document.
     */
    var order: Int? = null

    /**
     * display: determines how to display document to user.
     */
    var display: Display? = null

    /**
     * size: size of the document in bytes
     */
    var size: Long? = null

    /**
     * This constructor is used when populating all parameters.
     *
     * @param documentId a unique identifier of a document.
     * @param name       a name of a document.
     * @param uri        a document uri.
     * @param pages      a number of pages in a document.
     * @param order      display order.
     * @param size       size of the document in bytes.
     */
    constructor(
        documentId: String,
        name: String,
        uri: String,
        pages: Int?,
        order: Int?,
        size: Long? = null
    ) : this(documentId, name, uri, pages) {
        this.order = order
        this.size = size
    }

    /**
     * A builder class to build `DSDocument` objects.
     *
     * The documentId, name and uri are required.
     */
    class Builder @JvmOverloads constructor() {
        var documentId: String? = null
        var name: String? = null
        var size: Long = 0
        var uri: String? = null
        var pages: Int = 1

        /**
         * A unique identifier to be associated with the document.
         *
         * @param documentId the unique identifier to use for this document.
         * @return the current builder.
         */
        open fun documentId(documentId: String): Builder {
            this.documentId = documentId
            return this
        }

        /**
         * A name to be associated with the document.
         *
         * @param name name of the document.
         * @return the current builder.
         */
        open fun name(name: String): Builder {
            if (name.length > 1000) {
                throw DSEnvelopeException("19", "Document name must be less than 1000 characters in length.")
            }
            this.name = name
            return this
        }

        fun uri(uriInput: String): Builder {
            try {
                val dsmDocumentInfo = PdfUtils.checkPdfCreation(uriInput)
                this.size = dsmDocumentInfo.size
                this.pages = dsmDocumentInfo.pages
                this.uri = dsmDocumentInfo.uri
            } catch (e: DSMEnvelopeException) {
                val errMsg = e.errorMsg
                val errorCode = e.errorCode
                throw DSEnvelopeException(errorCode, errMsg)
            }
            return this
        }

        /**
         * This will build `DSDocument` instance with provided info.
         *
         * @param copyFile flag indicating whether input file should be copied to internal directory.
         * @return `DSDocument` instance.
         */
        @JvmOverloads
        open fun build(copyFile: Boolean = true): DSDocument {
            if (documentId != null && !name.isNullOrEmpty() && !uri.isNullOrEmpty()) {
                if (copyFile) {
                    copyFileByUri()
                }
                val document = DSDocument(documentId!!, name!!, uri!!, pages)
                document.size = size
                return document
            } else {
                throw DSEnvelopeException("19", "documentId, name, and uri are required")
            }
        }

        @Generated
        private fun copyFileByUri() {
            val context = DSMCore.getInstance().context
            val internalStoragePath = context.filesDir.absolutePath
            try {
                val uriFile = File(URI(uri!!))
                if (!uriFile.exists()) {
                    return
                }
                val destinationPath = internalStoragePath + FILE_PATH_NAMESPACE + UUID.randomUUID() + ".pdf"
                val outputFile = File(destinationPath)
                val parentFolder = outputFile.parentFile
                parentFolder?.mkdirs()
                if (PdfUtils.isPDFValid(uriFile)) {
                    uriFile.copyTo(outputFile)
                } else if (!DSISharedPreferences(context).isFileEncryptionEnabled) {
                    uriFile.copyTo(outputFile)
                } else {
                    val inputFile = DSMSecureFile.Builder(context, uriFile).build()
                    val encOutputFile = DSMSecureFile.Builder(context, outputFile).build()
                    val inputStream = inputFile.fileInputStream
                    val outputStream = encOutputFile.fileOutputStream

                    inputStream.use { input ->
                        outputStream?.use { output ->
                            input?.copyTo(output)
                        }
                    }
                    inputStream?.close()
                    outputStream?.close()
                }
                uri = destinationPath
            } catch (e: Exception) {
                throw DSEnvelopeException("19", "Unable to copy document file ${e.message}")
            }
        }
    }

    internal fun isValidPDF(): Boolean {
        return PdfUtils.isPDFDocValid(uri)
    }
}
