/*
 * Defines the three callbacks, page progress, new window requests and file chooser requests, that
 * a WebChromeClient forwards to its implementer.
 */
package com.dalvoza.androidsdk.ui.activities

import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Callbacks forwarded from a [WebChromeClient].
 */
interface WebChromeClientCallback {
    fun onProgressChanged(view: WebView, newProgress: Int)
    fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean
    /**
     * Every parameter here is nullable, so implementers must handle a missing view, result
     * callback or chooser parameters.
     */
    fun onFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?)
}
