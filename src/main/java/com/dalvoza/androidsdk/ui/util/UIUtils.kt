/*
 * Helpers for UI code: Gson parsing that yields null instead of throwing, fitting a dialog to the
 * screen, and tracking temporary files. createTempFile records each file in
 * DSISharedPreferences.tempFiles. clearTempFiles deletes every recorded file and then empties that
 * list, so files from createTempFile can be removed together.
 */
package com.dalvoza.androidsdk.ui.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.WindowManager

import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.ui.R
import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class UIUtils {
    companion object {
        private const val TAG = "UIUtils"
        const val REQUEST_SINGLE_IMAGE: Int = 1001
        fun <T : Any> parseJsonResponse(json: String?, clazz: Class<T>): T? =
            parseJsonResponse(DSMUtils.getGson(), json, clazz)

        fun <T : Any> parseJsonResponse(
            gson: Gson,
            json: String?,
            clazz: Class<T>
        ): T? {
            // Returns null when json is null or when Gson throws JsonParseException, which is
            // logged; other exceptions propagate.
            try {
                json?.let {
                    return gson.fromJson(json, clazz)
                }
            } catch (je: JsonParseException) {
                DSMLog.e(TAG, je.toString())
            }
            return null
        }

        fun setDialogDimensions(context: Activity, dialog: Dialog, width: Int, height: Int) {
            var dialogWidth = width
            var dialogHeight = height
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            val screenWidth = wm.defaultDisplay.width
            val screenHeight = wm.defaultDisplay.height

            val SCREEN_PADDING = 20

            // A size plus 20 pixels of padding that exceeds the screen becomes MATCH_PARENT. For
            // example, width 400 on a 410-wide screen gives 420 > 410, so the dialog fills the
            // width, while 380 gives 400 and is kept.
            if (width + SCREEN_PADDING > screenWidth) {
                dialogWidth = WindowManager.LayoutParams.MATCH_PARENT
            }

            if (height + SCREEN_PADDING > screenHeight) {
                dialogHeight = WindowManager.LayoutParams.MATCH_PARENT
            }

            // Fullscreen devices always get a dialog that fills the screen
            if (context.resources.getBoolean(R.bool.draw_fullscreen)) {
                dialogHeight = WindowManager.LayoutParams.MATCH_PARENT
                dialogWidth = WindowManager.LayoutParams.MATCH_PARENT
            }

            dialog.window?.let {
                dialog.window!!.setLayout(dialogWidth, dialogHeight)
            }
        }

        fun clearTempFiles(context: Context) {
            // Deletes each recorded file, then clears the stored list so later calls start empty.
            DSISharedPreferences(context).tempFiles?.forEach {
                it.delete()
            }
            DSISharedPreferences(context).tempFiles = null
        }

        @Throws(IOException::class)
        fun createTempFile(context: Context, prefix: String, suffix: String): File {
            val tempFile = File.createTempFile(prefix, suffix, context.filesDir)
            val outputStream: FileOutputStream =
                context.openFileOutput(tempFile.name, Context.MODE_PRIVATE)
            outputStream.close()

            // Appends to the stored list so clearTempFiles can delete this file later.
            val sharedPrefs = DSISharedPreferences(context).tempFiles.orEmpty().toMutableList()
            sharedPrefs.add(tempFile)
            DSISharedPreferences(context).tempFiles = sharedPrefs
            return tempFile
        }

        /**
         * For example, package com.example.app gives com.example.app.fileprovider.
         */
        fun getFileProviderAuthority(context: Context) = DSMUtils.getPackageName(context) + ".fileprovider"
    }
}
