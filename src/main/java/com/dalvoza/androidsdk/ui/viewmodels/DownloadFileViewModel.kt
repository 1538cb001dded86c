/*
 * Downloads a file through the system DownloadManager and reports the result as a Uri or a
 * DSSigningException through downloadFileLiveDataWrapper. checkPermissionsAndDownloadFile stores
 * the DownloadUrl and takes a file name from the url, then askPermissions either starts
 * downloadFile or asks for write permission, and onRequestPermissionsResult resumes the download
 * when it is granted. downloadFile enqueues the request. The host must register downloadReceiver
 * for completion broadcasts, which hands the download id to launchPDFPreview to query the result
 * and publish a Uri. downloadUrl, downloadFileName and mimeType are shared state between these
 * steps, so the enqueue and the later completion handling both depend on the last request made.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.webkit.CookieManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper
import java.io.File
import java.util.UUID

/**
 * Download File View Model
 *
 * Provides functions for downloading files and previewing them
 */
internal class DownloadFileViewModel : BaseViewModel<Uri, DSSigningException>() {

    companion object {
        private val TAG: String = "DownloadFileViewModel"

        // Permissions requests code
        private const val PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101
    }

    /**
     * url also picks the destination (a "download/zip" url goes to the public Downloads folder),
     * mimeType picks the extension and destination, and userAgent is sent as a header.
     */
    internal data class DownloadUrl(val url: String, val mimeType: String, val userAgent: String)


    //region Variables Fields
    private var downloadFileName: String? = null
    private var downloadUrl: DownloadUrl? = null
    /**
     * Defaults to PDF until downloadFile overwrites it; getStorageDirectory and launchPDFPreview
     * read it after the download completes.
     */
    private var mimeType: String = "application/pdf"
    //endregion



    //region Live Data Objects
    internal val downloadFileLiveDataWrapper: MutableLiveData<LiveDataWrapper<Uri, DSSigningException>> by lazy {
        // Created lazily on first access, so observers and setLiveDataWrapperValue share one
        // instance.
        initDownloadFileLiveDataWrapper()
    }
    //endregion



    //region Live Data Wrappers Initialization
    private fun initDownloadFileLiveDataWrapper(): MutableLiveData<LiveDataWrapper<Uri, DSSigningException>> {
        return MutableLiveData()
    }
    //endregion



    //region Broadcast Receivers
    val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                // Falls back to id 0 when the extra is absent; the id is not compared with any
                // enqueued id, so every completion broadcast is handled.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                launchPDFPreview(context, downloadId)
            }
        }
    }
    //endregion



    //region Download File And Show It
    private fun launchPDFPreview(context: Context, downloadId: Long) {
        var cursor: Cursor? = null

        try {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(downloadId)

            cursor = manager.query(query)

            // If no row matches the id, nothing is published and the observer is not told.
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)

                // If status column index exists
                if (columnIndex >= 0) {
                    val status = cursor.getInt(columnIndex)

                    // Check if download is success or not
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        val localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)

                        // If local uri column index exist
                        if (localUriIndex >= 0) {
                            val localUri = cursor.getString(localUriIndex)

                            // If local uri exists
                            if (!TextUtils.isEmpty(localUri)) {
                                val parser = localUri.split("/")

                                // If parsed uri components is not empty
                                if (parser.isNotEmpty()) {
                                    val fileName = parser[parser.size - 1]
                                    // Recomputed from the current downloadUrl and mimeType, so it
                                    // matches the enqueue destination only if no new request
                                    // replaced them before completion.
                                    val directory = getStorageDirectory(context, downloadUrl)
                                    val file = File(directory, fileName)
                                    var documentUri: Uri? = null
                                    var isDownloadZip = false

                                    downloadUrl?.let {
                                        isDownloadZip = it.url.contains("download/zip", true)
                                    }

                                    // Verify if should use file uri or file provider for sharing document
                                    if (isDownloadZip || mimeType.contains("html", ignoreCase = true)) {
                                        documentUri = Uri.fromFile(file)
                                    } else {
                                        // Provides a secure URI by wrapping pdf file uri
                                        documentUri = FileProvider.getUriForFile(
                                            context,
                                            context.packageName + ".fileprovider",
                                            file
                                        )

                                    }

                                    if (documentUri != null) {
                                        setLiveDataWrapperSuccessValue(documentUri)
                                    }
                                } else {
                                    setLiveDataWrapperException(DSSigningException("Download local uri components are empty"))
                                }
                            } else {
                                setLiveDataWrapperException(DSSigningException("Download local uri is empty"))
                            }
                        } else {
                            setLiveDataWrapperException(DSSigningException("Download column local uri index not found: $localUriIndex"))
                        }
                    } else {
                        // Any status other than STATUS_SUCCESSFUL, including pending or running,
                        // is published as an error with its status and reason codes.
                        val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)

                        if (reasonIndex >= 0) {
                            val reason = cursor.getInt(reasonIndex)
                            setLiveDataWrapperException(DSSigningException("Download not correct, status [$status] reason [$reason]"))
                        } else {
                            setLiveDataWrapperException(DSSigningException("Download column reason index not found: $reasonIndex"))
                        }
                    }
                } else {
                    setLiveDataWrapperException(DSSigningException("Download column status index not found: $columnIndex"))
                }
            }
        } catch (e: Exception) {
            // An exception with a null message publishes nothing, so the observer may stay in the
            // loading state.
            e.message?.let { errorMessage ->
                setLiveDataWrapperException(DSSigningException(errorMessage))
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Publishes loading first, then configures and enqueues the request. The result only arrives
     * later through downloadReceiver; here only setup failures are reported.
     */
    private fun downloadFile(context: Context, downloadUrl: DownloadUrl) {
        // Start loading
        setLiveDataWrapperLoading()

        try {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadUri = Uri.parse(downloadUrl.url)
            val request = DownloadManager.Request(downloadUri)

            mimeType = downloadUrl.mimeType

            request.setMimeType(mimeType)
            // The extension is chosen by a case-sensitive match on the mime type. For example,
            // name "Contract" with "application/pdf" becomes "Contract.pdf", and the target file
            // is "Document-Contract.pdf".
            downloadFileName = downloadFileName + when {
                mimeType.contains("zip") -> ".zip"
                mimeType.contains("html") -> ".html"
                else -> ".pdf"
            }
            downloadFileName = downloadFileName ?: UUID.randomUUID().toString()

            val downloadDirectory = getStorageDirectory(context, downloadUrl)
            // The "Document-" prefix must match the name given to setDestination below, so that
            // the existence check deletes the right file.
            val downloadingFile = File(downloadDirectory, "Document-$downloadFileName")

            // If file exist, remove it
            if (downloadingFile.exists()) {
                // Removes an earlier download of the same name so the new one is not stored
                // alongside it under a different name.
                downloadingFile.delete()
            }

            // Header for cookies, used to authorize user to view pdf
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(downloadUrl.url))
            request.addRequestHeader("User-Agent", downloadUrl.userAgent)

            // Let this downloaded file be scanned by Android - Downloads app
            request.allowScanningByMediaScanner()

            // Let this downloaded file be visible in the publicly visible downloads UI
            request.setVisibleInDownloadsUi(true)

            // Let this download be shown in Downloads notification bar as running/completed
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // Zip and html files go to the public downloads directory, others to the app's external files directory
            if (downloadUrl.url.contains("download/zip", ignoreCase = true) || mimeType.contains("html", ignoreCase = true)) {
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "Document-$downloadFileName"
                )
            } else {
                request.setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    "Document-$downloadFileName"
                )
            }

            // The returned id is not stored; completion is handled by downloadReceiver using the
            // id carried in the broadcast.
            manager.enqueue(request)
        } catch (e: Exception) {
            // e.message may be null, and the exception is built with it as it is.
            setLiveDataWrapperException(DSSigningException(e.message))
        }
    }

    fun checkPermissionsAndDownloadFile(activity: Activity, downloadUrl: DownloadUrl) {
        this.downloadUrl = downloadUrl

        // Verify if there is a defined download file name in url
        if (downloadUrl.url.contains("&ti=")) {
            val parser = downloadUrl.url.split("&ti=")

            // If parsed url is not empty
            if (parser.isNotEmpty()) {
                // Keeps the text after the last "&ti=", including any later query parameters, and
                // replaces slashes so it stays one path segment, e.g. "Report/Q1" becomes
                // "Report_Q1".
                downloadFileName = parser[parser.size - 1].replace('/', '_').replace('\\', '_')
            }

            // Ask permissions before downloading the file
            askPermissions(activity)
        }
    }

    /**
     * Selects the public Downloads folder for zip urls or HTML types, otherwise the app-specific
     * external Downloads folder; the check reads the mimeType field, not downloadUrl.mimeType.
     */
    private fun getStorageDirectory(context: Context, downloadUrl: DownloadUrl?) =
        if (downloadUrl?.url?.contains("download/zip", ignoreCase = true) == true || mimeType.contains("html", ignoreCase = true)) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        } else {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        }

    /**
     * When permission is missing, the outcome arrives in the Activity's
     * onRequestPermissionsResult. That callback must forward to this class's
     * onRequestPermissionsResult with request code 101 for the download to proceed.
     */
    private fun askPermissions(activity: Activity) {
        // If permissions are not granted
        if (ContextCompat.checkSelfPermission(activity.applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
        } else {
            downloadUrl?.let { downloadFile(activity.applicationContext, it) }
        }
    }

    /**
     * Only grantResults[0] is checked because exactly one permission is requested; a denial
     * publishes nothing.
     */
    fun onRequestPermissionsResult(
        context: Context, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadUrl?.let { downloadFile(context, it) }
            }
        }
    }
    //endregion



    //region Live Data Wrappers Update
    override fun setLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<Uri, DSSigningException>) {
        // LiveData.value must be set on the main thread; the receiver and permission callbacks
        // that reach this run there.
        downloadFileLiveDataWrapper.value = liveDataWrapper
    }
    //endregion
}
