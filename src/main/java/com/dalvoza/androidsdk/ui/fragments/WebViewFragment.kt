/*
 * Base class for fragments that show web content in a WebView. Subclasses supply the progress bar
 * and call setWebViewClient and setWebChromeClient, which install DSWebViewClient and
 * DSWebChromeClient with this fragment as their callback receiver. Page start and finish callbacks
 * show and hide the progress bar, and content and file access follow stored preferences. When the
 * third-party-URL preference is on, shouldInterceptRequest answers requests to any host outside
 * the known service hosts with a 403 response.
 */
package com.dalvoza.androidsdk.ui.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.ui.activities.DSWebChromeClient
import com.dalvoza.androidsdk.ui.activities.DSWebViewClient
import com.dalvoza.androidsdk.ui.activities.WebChromeClientCallback
import com.dalvoza.androidsdk.ui.activities.WebViewClientCallbacks

/**
 * Common Fragment to display web content.
 * Contains boilerplate code for configurations of web settings, web view, and web chrome clients.
 */
abstract class WebViewFragment : DSIFragment(), WebViewClientCallbacks, WebChromeClientCallback {

    /**
     * Only the host part of these URLs is used, as entries in the allowed-host check in
     * shouldInterceptRequest.
     */
    companion object {
        const val ONLINE_SIGNING_ARYA_URL = "https://a.signing.example/"
        const val ONLINE_SIGNING_OLIVE_IMAGES_URL = "https://cdn-a.assets.example/"
    }

    /**
     * Returns progress bar view reference.
     */
    abstract fun retrieveProgressBar(): ProgressBar

    /**
     * Sets web view client and settings to cater to web content's requirements.
     * @param webView Web view reference.
     */
    fun setWebViewClient(webView: WebView) {
        // The client is built with this fragment, so its page, URL and request callbacks arrive at
        // the overrides below.
        webView.webViewClient = DSWebViewClient(this)
        val settings = webView.settings
        // Each setting reads the preference again through a new DSISharedPreferences for the
        // WebView's context. File access from file URLs follows the same flag as general file
        // access.
        settings.allowContentAccess = DSISharedPreferences(webView.context).isThirdPartyAllowContentAccess
        DSMLog.d(this::class.java.simpleName, "Third Party Content access: " + DSISharedPreferences(webView.context).isThirdPartyAllowContentAccess)

        settings.allowFileAccess = DSISharedPreferences(webView.context).isFileAccessEnable()
        settings.allowFileAccessFromFileURLs = DSISharedPreferences(webView.context).isFileAccessEnable()
        DSMLog.d(this::class.java.simpleName, "file access: " + DSISharedPreferences(webView.context).isFileAccessEnable())
    }

    /**
     * Sets web chrome client.
     * @param webView Web view reference.
     */
    fun setWebChromeClient(webView: WebView) {
        webView.webChromeClient = DSWebChromeClient(this)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // retrieveProgressBar is called on every event, so the bar hides only if it returns the
        // same view that onPageStarted showed.
        retrieveProgressBar().visibility = View.GONE
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // A case-insensitive substring test for the configured REST base URL anywhere in the URL,
        // not a host comparison. It returns true only on a match.
        return url.contains(
                DSMCore.getInstance().networkConfig.restBaseUrl,
                ignoreCase = true
        )
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        retrieveProgressBar().visibility = View.VISIBLE
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        return true
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {

    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {

    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Both base URLs are read from the network configuration on every request.
        val restBaseUrl = DSMCore.getInstance().networkConfig.restBaseUrl
        val accountServerBaseUrl = DSMCore.getInstance().networkConfig.accountServerBaseUrl
        // With a null view or context, the preference counts as off and every request passes.
        val disableWebUrl = view?.context?.let { DSISharedPreferences(it).isThirdPartyUrlsDisabled() } ?: false
        if (disableWebUrl) {
            // Only hosts belonging to the known service URLs are allowed
            val host = request?.url?.host
            // The host is compared with the host of each known URL, so host
            // a.signing.example matches ONLINE_SIGNING_ARYA_URL.
            val webFlag: Boolean = host != null && (host.equals(Uri.parse(restBaseUrl).host, ignoreCase = true) ||
                    host.equals(Uri.parse(accountServerBaseUrl).host, ignoreCase = true) ||
                    host.equals(Uri.parse(ONLINE_SIGNING_OLIVE_IMAGES_URL).host, ignoreCase = true) ||
                    host.equals(Uri.parse(ONLINE_SIGNING_ARYA_URL).host, ignoreCase = true))
            // A request with no host never matches, so it is refused as well.
            if (!webFlag) {
                // The replacement has empty MIME type and encoding, status 403 with that reason
                // phrase, and no headers or body.
                return WebResourceResponse("", "", 403, "Web url access denied", null, null)
            }
        }
        // Null means no replacement response is supplied for this request.
        return null
    }
}
