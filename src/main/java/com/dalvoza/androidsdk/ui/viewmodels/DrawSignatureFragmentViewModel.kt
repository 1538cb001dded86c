/*
 * Keeps the drawn signature bitmap across fragment recreation, such as rotation.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel

class DrawSignatureFragmentViewModel : ViewModel() {
    var signatureBitmap: Bitmap? = null
}
