/*
 * Base activity for screens that embed a WebView. It installs client objects that report back to
 * this activity and sets WebView file and content access from stored preferences. It also filters
 * page loads and resource requests against the configured server URLs. Subclasses call
 * setWebViewClient and setWebChromeClient on their WebView and supply a progress bar, which is
 * shown when a page starts and hidden when it finishes. The error, login, SSL and HTTP auth
 * callbacks are empty here, so subclasses override only those they need.
 */
package com.dalvoza.androidsdk.ui.activities

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog

abstract class DSWebActivity : DSIActivity(),
    WebViewClientCallbacks,
    WebChromeClientCallback {

    /**
     * Each setting and each log line reads its flag through a new DSISharedPreferences instance.
     * The same file-access flag controls both plain file access and access from file URLs.
     */
    fun setWebViewClient(webView: WebView) {
        webView.webViewClient = DSWebViewClient(this)
        webView.settings.allowContentAccess = DSISharedPreferences(webView.context)
            .isThirdPartyAllowContentAccess
        DSMLog.d(
            javaClass.simpleName, "Third Party Content access: " +
                DSISharedPreferences(webView.context).isThirdPartyAllowContentAccess
        )
        webView.settings.allowFileAccess = DSISharedPreferences(webView.context)
            .isFileAccessEnable()
        webView.settings.allowFileAccessFromFileURLs = DSISharedPreferences(webView.context)
            .isFileAccessEnable()
        DSMLog.d(
            javaClass.simpleName,
            "file access: " + DSISharedPreferences(webView.context).isFileAccessEnable()
        )
    }

    fun setWebChromeClient(webView: WebView) {
        webView.webChromeClient = DSWebChromeClient(this)
    }

    /**
     * Called on each page start and finish to toggle the bar's visibility.
     */
    abstract fun retrieveProgressBar(): ProgressBar

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
    }

    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?
    ) {
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        retrieveProgressBar().visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        retrieveProgressBar().visibility = View.GONE
    }

    /**
     *  Check if returned url is from DocuSign allowed Url
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The match is a case-insensitive substring test on the whole URL. Any URL containing the
        // REST base URL string returns true, and all others return false.
        val baseUrl = DSMCore.getInstance().networkConfig.restBaseUrl
        return url.contains(baseUrl, ignoreCase = true)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        var denyWebUrl = false
        val baseUrl = DSMCore.getInstance().networkConfig.restBaseUrl
        val esignBaseUrl = DSMCore.getInstance().networkConfig.accountServerBaseUrl
        // The preference is read only when both the view and its context exist; otherwise
        // denyWebUrl stays false and every request goes through.
        val context: Context? = view?.context
        if (view != null && context != null) {
            denyWebUrl = DSISharedPreferences(view.context).isThirdPartyUrlsDisabled()
        }
        // Only hosts are compared, so the scheme, port and path of the listed URLs are ignored. A
        // null request, URL or host yields false and the request is blocked.
        if (denyWebUrl) {
            // Only hosts of the configured servers and the known DocuSign hosts are allowed
            val isAllowedUrl = request?.url?.host?.let { host ->
                listOf(
                    baseUrl,
                    esignBaseUrl,
                    "https://docucdn-a.akamaihd.net/",
                    "https://a.dalvoza.com/"
                ).any { Uri.parse(it).host.equals(host, ignoreCase = true) }
            } ?: false
            if (!isAllowedUrl) {
                // The 403 response has an empty MIME type and encoding, no headers and no body, so
                // the WebView gets a denial instead of loading the resource.
                return WebResourceResponse("", "", 403, "Web url access denied", null, null)
            }
        }
        // Null tells the WebView to load the request itself as usual.
        return null
    }
}
