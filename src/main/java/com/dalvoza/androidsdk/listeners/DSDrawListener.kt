package com.dalvoza.androidsdk.listeners

import android.graphics.Bitmap
import com.dalvoza.androidsdk.dsmodels.DSSignatureType

/**
 * Listener to handle events during drawing
 *
 */
interface DSDrawListener {
    /**
     * Implement this method if captured user signature is successful with the drawn signature type.
     * @param bitmap signature captured as bitmap
     * @param typeDS drawn signature type
     * @see DSSignatureType
     */
    fun onFinishedDrawing(bitmap: Bitmap, typeDS: DSSignatureType)

    /**
     * Implement this method if drawing for user signature is cancelled
     */
    fun onDrawCanceled()

    /**
     * Implement this method if drawing user signature is not completed due to some error.
     * Eg. Device storage memory not sufficient etc.
     * @param error error message
     */
    fun onError(error: String?)
}
