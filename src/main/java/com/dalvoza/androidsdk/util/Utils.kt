package com.dalvoza.androidsdk.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import com.dalvoza.androidsdk.DSEnvironment
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import java.io.File
import java.io.IOException

@Generated
object Utils {
    private var TAG = "Utils"

    val accessToken: String
        @Throws(DSAuthenticationException::class, DocuSignNotInitializedException::class)
        get() = "Bearer " + DocuSign.getInstance().authenticationDelegate.getAuthSession().accessToken

    fun getSite(host: String): String? = DSEnvironment.Site.values().filter {
            it.site == if (host[host.length - 1] == '/') host else "$host/"
        }.firstOrNull()?.toString()

    fun hasEnabledCameraAppInstalled(context: Context): Boolean {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val resInfo = context.packageManager.queryIntentActivities(intent, 0)
            resInfo.forEach {
                val packageName = it.activityInfo.packageName
                val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
                if (appInfo.enabled) return true
            }
            return false
        } catch (ex: PackageManager.NameNotFoundException) {
            DSMLog.e(TAG, "Camera package name not found")
        } catch (e: Exception) {
            DSMLog.e(TAG, "Unable to determine whether a non-disabled Camera app exists")
        }
        return false
    }

    @Throws(IOException::class)
    fun createTempFile(context: Context, prefix: String, suffix: String): File {
        val file = File.createTempFile(prefix, suffix, context.filesDir)
        val outputStream = context.openFileOutput(file.name, Context.MODE_PRIVATE)
        outputStream.close()

        val files = DSISharedPreferences(context).tempFiles
        val mFiles = files.orEmpty().toMutableList()
        mFiles.add(file)
        DSISharedPreferences(context).tempFiles = mFiles
        return file
    }

    fun clearTempFiles(context: Context) {
        for (file in DSISharedPreferences(context).tempFiles.orEmpty()) {
            file.delete()
        }
        DSISharedPreferences(context).tempFiles = null
    }
}
