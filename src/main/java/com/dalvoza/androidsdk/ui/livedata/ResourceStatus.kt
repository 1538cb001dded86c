package com.dalvoza.androidsdk.ui.livedata

/**
 * State of an operation a view model reports: finished, failed, or under way.
 */
enum class ResourceStatus {
    SUCCESS,
    ERROR,
    LOADING
}
