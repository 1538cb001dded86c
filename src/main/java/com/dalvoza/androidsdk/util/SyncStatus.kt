/*
 * Lists sync states; values holds the constants array, built once.
 */
package com.dalvoza.androidsdk.util

enum class SyncStatus {
    DEFAULT,
    PENDING,
    COMPLETED,
    FAILED,
    IN_PROGRESS;

    companion object {
        val values: Array<SyncStatus> = SyncStatus.values()
    }
}
