/*
 * Declares the page events a screen implements so that DSWebViewClient can forward them, with each
 * parameter keeping the framework's nullability. Implementations steer loading through their
 * return values and receive the SSL and HTTP auth handlers directly.
 */
package com.dalvoza.androidsdk.ui.activities

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * Page events that [DSWebViewClient] hands on to the screen showing the web content.
 */
interface WebViewClientCallbacks {
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    fun onPageFinished(view: WebView, url: String)
    /**
     * Receives URLs from both WebViewClient loading forms; returning true stops the WebView from
     * loading the URL itself.
     */
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
    /**
     * Returning null lets the WebView load the request normally.
     */
    fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse?
    fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String)
    fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError)
    fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?)
    fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?)
    fun onReceivedLoginRequest(view: WebView?, realm: String?, account: String?, args: String?)
}
