package com.dalvoza.androidsdk.domain.util

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.PdfUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

@Generated
internal object Utils {

    private var TAG = Utils::class.java.simpleName

    const val FILE_PATH_NAMESPACE = "/docusign/"

    @Throws(DSEnvelopeException::class, DSMCoreException::class, IOException::class)
    internal fun copyFiles(uri:String): Pair<String, Long> {
        val context = DSMCore.getInstance().context
        val basePath = context.filesDir.absolutePath
        var inStream: FileInputStream? = null
        var outPutStream: FileOutputStream? = null
        try {
            val sourceFile = File(uri)
            if (!sourceFile.exists()) {
                throw DSEnvelopeException("19", "Error in Document Uri")
            }
            val fileSize: Long = sourceFile.length()
            val path = basePath + FILE_PATH_NAMESPACE + UUID.randomUUID().toString() + ".pdf"
            val destFile = File(path)
            val parentFile = destFile.parentFile
            parentFile?.mkdirs()
            if(PdfUtils.isPDFValid(sourceFile)){
                sourceFile.copyTo(File(path))
            } else if (DSISharedPreferences(context).isFileEncryptionEnabled) {
                // Encrypted source: copy through the secure file streams
                val secureFileIn = DSMSecureFile.Builder(context, sourceFile).build()
                inStream = secureFileIn.fileInputStream
                val secureFileOut = DSMSecureFile.Builder(context, destFile).build()
                outPutStream = secureFileOut.fileOutputStream

                inStream?.use { input ->
                    outPutStream?.use { output ->
                        input.copyTo(output)
                    }
                }
            } else {
                sourceFile.copyTo(File(path))
            }
            return Pair(path, fileSize)
        } catch (e: Exception) {
            throw DSEnvelopeException("19", "Unable to copy document file. ${e.message}")
        } finally {
            inStream?.close()
            outPutStream?.close()
        }
    }
}
