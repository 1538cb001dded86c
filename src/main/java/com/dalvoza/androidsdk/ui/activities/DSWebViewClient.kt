/*
 * Adapts WebViewClient's framework hooks to a WebViewClientCallbacks object, so the screen showing
 * web content handles page start and finish, URL overrides, request interception, load and SSL
 * errors, and HTTP or login auth requests. Each override calls the matching callback and returns
 * its result unchanged. Both URL-loading forms end in the string form of shouldOverrideUrlLoading.
 * The two error forms keep separate callbacks.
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
import android.webkit.WebViewClient

/**
 * Hands every page event of a WebView on to [callbacks]; both forms of a URL load reach
 * [WebViewClientCallbacks.shouldOverrideUrlLoading].
 */
class DSWebViewClient(private val callbacks: WebViewClientCallbacks) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) =
        callbacks.onPageStarted(view, url, favicon)

    override fun onPageFinished(view: WebView, url: String) = callbacks.onPageFinished(view, url)

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        callbacks.shouldOverrideUrlLoading(view, url)

    /**
     * Converting request.url to a string lets one callback decide for both forms, so a URL passed
     * in as a plain string takes the same path as one the WebView reports.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        callbacks.shouldOverrideUrlLoading(view, request.url.toString())

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        callbacks.shouldInterceptRequest(view, request)

    /**
     * Both error forms are passed on separately, so the callbacks decide how each one is treated
     * and neither is dropped here.
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) =
        callbacks.onReceivedError(view, errorCode, description, failingUrl)

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
        callbacks.onReceivedError(view, request, error)

    /**
     * The handler goes to the callbacks untouched, so the callbacks alone decide whether the load
     * proceeds or is cancelled.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) =
        callbacks.onReceivedSslError(view, handler, error)

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) =
        callbacks.onReceivedHttpAuthRequest(view, handler, host, realm)

    override fun onReceivedLoginRequest(view: WebView?, realm: String?, account: String?, args: String?) =
        callbacks.onReceivedLoginRequest(view, realm, account, args)
}
