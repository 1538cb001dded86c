package com.dalvoza.androidsdk.listeners

/**
 * Listener used when user template offline by calling sign().
 * Implement this if you want custom view to let person use Photos.
 */
interface DSOfflineUseTemplateWithPhotoListener: DSOfflineUseTemplateListener {

    /**
     * Implement this method to allow taking a photo picture.
     * @param listener DSCapturePhotoListener listener to update the capture photo result
     */
    fun onCapturePhotoStart(listener: DSCapturePhotoListener)
}
