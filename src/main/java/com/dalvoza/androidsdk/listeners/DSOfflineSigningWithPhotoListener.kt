package com.dalvoza.androidsdk.listeners

/**
 * Listener used when start signing offline.
 * Implement this if you want custom view to let person use Photos.
 */

interface DSOfflineSigningWithPhotoListener: DSOfflineSigningListener {

    /**
     * Implement this method to allow taking a photo picture.
     * @param listener DSCapturePhotoListener listener to update the capture photo result
     */
    fun onCapturePhotoStart(listener: DSCapturePhotoListener)
}
