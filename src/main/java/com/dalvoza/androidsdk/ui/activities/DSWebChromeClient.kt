/*
 * Forwards a WebView's load progress, new-window requests and file-chooser requests to a
 * WebChromeClientCallback. A new window opens or not by the callback's answer, while a file
 * chooser is always claimed as handled.
 */
package com.dalvoza.androidsdk.ui.activities

import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Hands a WebView's progress, new-window and file-chooser requests on to [callback].
 */
class DSWebChromeClient(private val callback: WebChromeClientCallback) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) = callback.onProgressChanged(view, newProgress)

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean =
        callback.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        callback.onFileChooser(webView, filePathCallback, fileChooserParams)
        // Returning true tells the WebView that the callback now owns filePathCallback and must
        // answer it, with null if the user cancels.
        return true
    }
}
