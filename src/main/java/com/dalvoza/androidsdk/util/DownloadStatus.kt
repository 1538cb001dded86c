/*
 * Lists the states of a document download: default, queued, in progress, done, and several
 * distinct failure reasons.
 */
package com.dalvoza.androidsdk.util

/**
 * Enum that represents download status of the Document.
 */
enum class DownloadStatus {
    DEFAULT,
    DOWNLOADING,
    DOWNLOADED,
    ADDED_TO_QUEUE,
    FAILED,
    INTERRUPTED,
    ERROR,
    PREVIEW_ONLY,
    LOW_STORAGE_ERROR,
    UNSUPPORTED_TABS_ERROR,
    DELETED_ON_SERVER_ERROR,
    FREE_FORM_ERROR,
    MOBILE_BLOCKED_ERROR,
    UNSUPPORTED_RECIPIENTS_ERROR,
    PERMISSIONS_ERROR;

    companion object {
        /**
         * Built once from values(), so callers share this one array.
         */
        val values: Array<DownloadStatus> = values()
    }
}
