package com.dalvoza.androidsdk.listeners

import android.net.Uri

/**
 * Listener used to notify photo capturing events.
 *
 * You should notify this listener when onCapturePhotoStart() in DSOfflineSigningWithPhotoListener is called
 */

interface DSCapturePhotoListener {
    /**
     * Implement this method to process capture photo success.
     * @param photoUri Uri of photo.
     */
    fun onCapturePhotoSuccess(photoUri: Uri)

    /**
     * Implement this method to process capture photo failure.
     * @param error capture photo error.
     */
    fun onCapturePhotoError(error: String)

    /**
     * Implement this method to process capture photo cancel.
     */
    fun onCapturePhotoCancel()
}
