package com.dalvoza.androidsdk.domain.util

import android.graphics.Bitmap
import android.util.Base64
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.Generated
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Utility class for conversion between Bitmap and Base64 String and bytes
 */
@Generated
object BitmapUtils {

    private val TAG = "BitmapUtils"

    fun bitmapToBytes(bitmap: Bitmap): ByteArray? {
        val byteOutStream = ByteArrayOutputStream()
        var imageBytes: ByteArray? = null
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOutStream)
            imageBytes = byteOutStream.toByteArray()
        } catch (exception: Exception) {
            DSMLog.e(TAG, exception)
        } finally {
            try {
                byteOutStream.close()
            } catch (e: IOException) {
                DSMLog.e(TAG, e)
            }
        }
        return imageBytes
    }

    internal fun stringToBytes(encodedString: String): ByteArray? {
        return try {
            Base64.decode(encodedString, Base64.DEFAULT)
        } catch (e: java.lang.Exception) {
            DSMLog.e(TAG, e)
            return null
        }
    }
}
