/*
 * Runs one online signing session inside a WebView and connects the page to the host activity.
 * onCreate gets the view models, onCreateView binds the widgets, and onViewCreated reads the
 * arguments, configures the WebView and loads a signing URL chosen from the captive flag and the
 * stored preferences. The page reports progress in two ways: bridge messages reach handleMessage,
 * and navigations whose URL carries an "event" query parameter reach didHandleUrlEvent. Both turn
 * these into IOnlineSigningApiFragment callbacks, dialogs and bottom-toolbar changes. Each dialog
 * carries a tag string, and the genericConfirmation methods switch on that tag to decide what
 * happens next. Popup windows open in a second WebView that is layered over the first.
 */
package com.dalvoza.androidsdk.ui.fragments

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dalvoza.androidsdk.core.BuildConfig
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMNetworkUtils
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.models.SigningApiAdoptSignatureTabDetails
import com.dalvoza.androidsdk.domain.models.SigningApiCanFinishChanged
import com.dalvoza.androidsdk.domain.models.SigningApiConsumerDisclosure
import com.dalvoza.androidsdk.domain.models.SigningApiDeclineOptions
import com.dalvoza.androidsdk.domain.models.SigningApiError
import com.dalvoza.androidsdk.domain.models.SigningApiGeoLocation
import com.dalvoza.androidsdk.domain.models.SigningApiSigningError
import com.dalvoza.androidsdk.domain.util.LocationUpdatesManager
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.CaptiveSigningActivity
import com.dalvoza.androidsdk.ui.activities.DSIActivity
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.util.BrandingUtils
import com.dalvoza.androidsdk.ui.util.UIUtils
import com.dalvoza.androidsdk.ui.viewmodels.DownloadFileViewModel
import com.dalvoza.androidsdk.ui.viewmodels.OnlineSigningFragmentViewModel
import com.dalvoza.androidsdk.ui.viewmodels.OnlineSigningFragmentViewModel.SigningValueCallback
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory
import com.google.gson.GsonBuilder
import java.util.HashMap
import java.util.Locale

/**
 * Besides the signing base class, the fragment receives location fixes, the answer to the
 * location-permission request, and the button results of the confirmation dialogs it shows.
 */
class OnlineSigningFragment : OnlineSigningApiFragment(),
    LocationUpdatesManager.ILocationUpdate, DSIActivity.ILocationAccess,
    GenericConfirmationDialogFragment.IGenericConfirmationDialogInterface {

    /**
     * This is bound in onCreateView. Because it is lateinit, any lifecycle method that touches it
     * before the view exists (for example onDestroy without a view) throws.
     */
    private lateinit var webView: WebView
    /**
     * A new instance is built on each onCreateWindow call, replacing the previous one.
     * PrintInterface reads this field to print whatever page the popup currently shows.
     */
    private var webView2: WebView? = null
    /**
     * Holds the popup WebView above the main one. It is visible only while a popup is open, and
     * onResume, onBackPressed and the print bridge's "close" message each empty it and hide it.
     */
    private lateinit var webView2Layout: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressBarContainer: ViewGroup
    private lateinit var progressBarText: TextView
    private lateinit var bottomToolbar: ViewGroup
    private lateinit var bottomToolbarContainer: ViewGroup
    private lateinit var nextButton: Button
    /**
     * A new receiver is created and registered in each onResume. onPause unregisters whichever
     * receiver this field holds at that time.
     */
    private var connectivityReceiver: BroadcastReceiver? = null

    /**
     * Updated only by the "canFinishChanged" bridge message. It decides whether the toolbar button
     * reads Finish or Next, and the click handler uses that label to choose the action.
     */
    private var canFinish = false
    /**
     * Updated only inside getDeclineOptions. The host is told through signingCanDeclineChanged
     * only when the value actually flips.
     */
    private var canDecline = false

    private var webViewUrl: String? = null
    private var envelopeId: String? = null
    private var envelopeName: String? = null
    private var recipientId: String? = null
    private var currentSignerName: String? = null
    private var currentSignerType: DSRecipientType? = null
    private var isSignerAlsoSender: Boolean? = null
    private var isCaptiveSigning = false
    private var brandId: String? = null

    /**
     * Set just before the first load. The first bridge message subtracts it from the current time
     * to get launch_duration.
     */
    private var startLoadTime: Long = 0
    /**
     * Starts as true and is cleared by the first bridge message. Nothing in this class sets it
     * back, so the readiness steps in handleMessage run once per fragment instance.
     */
    private var awaitingFirstEvent = true
    /**
     * Becomes true only when showSigningErrorFragment picks the finish-with-error dialog. While it
     * is true, further "signingErrorOccurred" messages are ignored, and the positive button of
     * that dialog clears it.
     */
    private var isSigningErrorDialogDisplayed = false

    /**
     * Created once in createWebView and reused for every popup WebView, so messages from either
     * view land in the same handleMessage.
     */
    private lateinit var signingEventInterface: SigningEventInterface
    private var printInterface: PrintInterface? = null
    /**
     * The dialog shown most recently. onBackPressed and showSigningErrorFragment dismiss it before
     * showing another, so at most one of those two is on screen.
     */
    private var currentDialog: GenericConfirmationDialogFragment? = null

    /**
     * Read from preferences in onCreateView and read again in onViewCreated. When true, the bottom
     * toolbar stays hidden and several bridge messages are ignored, just as in captive mode.
     */
    private var isNativeComponentsInOnlineSigningDisabled = false

    /**
     * Only URLs whose lowercase form contains one of these five path fragments start a download;
     * every other download request is ignored. For example, ".../Signing/EnvelopePDF.aspx?x=1"
     * lowercases to contain "envelopepdf.aspx", so it is downloaded.
     */
    private val downloadListener = DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
        if (url.toLowerCase(Locale.getDefault()).contains("envelopepdf.aspx") ||
            url.toLowerCase(Locale.getDefault()).contains("envelopeesign.aspx") ||
            url.toLowerCase(Locale.getDefault()).contains("printableversiondocumentpdf.aspx") ||
            url.toLowerCase(Locale.getDefault()).contains("download/zip", true) ||
            url.toLowerCase(Locale.getDefault()).contains("signonpaper/download")) {
            // Registers the download-complete receiver on the activity and records this in the
            // view model flag, so that onDestroy knows to unregister it.
            activity?.let {
                it.registerReceiver(
                    downloadFileViewModel.downloadReceiver,
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                )
                viewModel.downloadReceiverRegistered = true
            }

            // The URL, MIME type and user agent go to the download view model. Its progress and
            // result come back through downloadFileLiveDataWrapper, which onViewCreated observes.
            val downloadUrl = DownloadFileViewModel.DownloadUrl(url, mimetype, userAgent)
            activity?.let {
                downloadFileViewModel.checkPermissionsAndDownloadFile(it, downloadUrl)
            }
        }
    }

    private lateinit var viewModel: OnlineSigningFragmentViewModel
    private lateinit var downloadFileViewModel: DownloadFileViewModel

    /**
     * The view models are created only while an activity is attached. Without one, the lateinit
     * fields stay unset and the first later use throws. The fragment also registers itself as the
     * location listener here, before any updates are requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity != null) {
            viewModel = ViewModelProviders.of(this, ViewModelFactory())
                .get(OnlineSigningFragmentViewModel::class.java)
            downloadFileViewModel = ViewModelProviders.of(this, ViewModelFactory())
                .get(DownloadFileViewModel::class.java)
        }
        setHasOptionsMenu(true)
        LocationUpdatesManager.setLocationListener(this)
    }

    /**
     * Any popup left open is discarded when the fragment comes back to the front. The main page is
     * reloaded once if a fax flow was started. A receiver is then registered that ends the session
     * with an error dialog when connectivity is lost.
     */
    override fun onResume() {
        super.onResume()
        webView2Layout.removeAllViews()
        webView2Layout.visibility = View.GONE
        // faxPending is set by the "fax_pending" URL event just before an external viewer is
        // opened. Clearing it after the reload means only the first resume after that event
        // reloads the page.
        if (viewModel.faxPending) {
            webView.reload()
            viewModel.faxPending = false
        }
        toggleProgressBar(false)
        activity?.let {
            connectivityReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The receiver fires on every connectivity broadcast, but it acts only when
                    // the network reports that it is unavailable and the fragment is still
                    // attached, because getString and the dialog need a live fragment.
                    if (!DSMNetworkUtils.getInstance().getNetworkAndAvailability().available &&
                        activity != null && isAdded) {
                        showErrorAndFinish(getString(R.string.ds_signing_requires_network_connection))
                    }
                }
            }
            it.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    /**
     * Inflates the layout and looks up every lateinit widget except webView2Layout's contents. All
     * of these lookups must finish before onViewCreated or any WebView callback uses the widgets.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.ds_online_signing_fragment, container, false)

        progressBar = view.findViewById(R.id.ds_online_signing_progress_bar)
        webView = view.findViewById(R.id.ds_online_signing_web_view)
        webView2Layout = view.findViewById(R.id.ds_online_signing_web_view_2_layout)
        bottomToolbar = view.findViewById(R.id.bottom_toolbar)
        nextButton = view.findViewById(R.id.bottom_toolbar_action)
        progressBarContainer = view.findViewById(R.id.ds_online_signing_progress_bar_container)
        progressBarText = view.findViewById(R.id.ds_online_signing_progress_bar_text)
        bottomToolbarContainer = view.findViewById(R.id.bottom_toolbar_action_container)

        val appearance = DSMDomain.getInstance().appearance
        // When the appearance, its bottom-toolbar appearance or the flag itself is null, the image
        // defaults to visible.
        view.findViewById<ImageView>(R.id.bottom_toolbar_docusign_image).visibility =
            if (DSMDomain.getInstance().appearance?.bottomToolbarAppearance?.bottomToolbarDocuSignImageVisibility ?: true) View.VISIBLE else View.GONE

        // With native components disabled, the toolbar is hidden and branding is skipped.
        // updateFinishButton keeps it hidden later as well.
        isNativeComponentsInOnlineSigningDisabled = DSISharedPreferences(requireContext()).disableNativeComponentsInOnlineSigning
        if (isNativeComponentsInOnlineSigningDisabled) {
            bottomToolbar.visibility = View.GONE
        } else {
            bottomToolbar.visibility = View.VISIBLE

            // Apply branding after inflation, when the widgets are available
            BrandingUtils.applyToolBarButtonStyle(appearance, nextButton, bottomToolbar)
        }

        return view
    }

    /**
     * The method returns without doing anything if the fragment is detached. Otherwise it reads
     * the arguments, sets the titles, wires the button, prepares and loads the WebView, starts
     * location handling and observes download results, in that order.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity == null || !isAdded || context == null) return

        arguments?.let {
            envelopeId = it.getString(EXTRA_ENVELOPE_ID)
            recipientId = it.getString(EXTRA_RECIPIENT_ID)
            envelopeName = it.getString(EXTRA_ENVELOPE_NAME)
            currentSignerName = it.getString(EXTRA_CURRENT_SIGNER_NAME)
            currentSignerType = it.getSerializable(EXTRA_CURRENT_SIGNER_TYPE) as? DSRecipientType
            isSignerAlsoSender = it.getBoolean(EXTRA_SIGNER_ALSO_SENDER, false)
            webViewUrl = it.getString(EXTRA_WEB_URL)
            isCaptiveSigning = it.getBoolean(EXTRA_IS_CAPTIVE_SIGNING, false)
            // The brand id defaults to null when the argument is absent. newInstance leaves it out
            // whenever no brand id is passed.
            brandId = it.getString(EXTRA_BRAND_ID, null)
        }

        // getInterface returns the activity only when it implements IOnlineSigningApiFragment.
        // With any other activity, the title and subtitle calls are skipped.
        val fragment = getInterface()
        fragment?.setTitle(envelopeName ?: "")

        if (currentSignerName != null) {
            val signerName = getInterface()
            signerName?.setSubTitle(
                resources.getString(
                    R.string.ds_signing_actionbar_now_signing,
                    currentSignerName
                )
            )
        }

        // In captive mode or with native components disabled, the whole toolbar container is
        // hidden. The fullScreen messages return early in these modes, so the container stays
        // hidden for the rest of the session.
        if (isCaptiveSigning || isNativeComponentsInOnlineSigningDisabled) {
            bottomToolbarContainer.visibility = View.GONE
        }
        // The action is chosen by comparing the button's current text with the string resources
        // that updateFinishButton sets. Next asks the page to move to the next field. Finish
        // records a tap event and starts finishing. Any other text does nothing.
        nextButton.setOnClickListener {

            if (nextButton.text == resources.getString(R.string.ds_next)) {
                viewModel.autoNavigate()
            } else if (nextButton.text == resources.getString(R.string.ds_finish)) {
                DSMCore.getInstance().telemetryDelegate.cacheButtonTapEvent(
                    envelopeId,
                    recipientId,
                    OnlineSigningFragment::class.java.simpleName,
                    nextButton.text.toString()
                )
                handleFinishSigning()
            }
        }

        // Timing starts before the cookies are cleared and the WebView is configured, so
        // launch_duration includes that setup time as well as the page load.
        startLoadTime = System.currentTimeMillis()

        // Cookies are cleared before anything loads, so the session does not reuse cookies from an
        // earlier WebView session.
        DSMUtils.clearWebViewCookies()

        // createWebView must run before loadUrl so that the bridge and the clients are attached
        // for the first page. The view model receives the WebView to call the page, and it stays
        // non-interactable until the first bridge message arrives.
        createWebView()
        viewModel.webView = webView
        viewModel.isInteractable = false
        isNativeComponentsInOnlineSigningDisabled = DSISharedPreferences(requireContext()).disableNativeComponentsInOnlineSigning
        if (webViewUrl != null) {
            // Captive mode or disabled native components use the captive URL, with the branding
            // variant when that preference is on. All other sessions use the localized URL. When
            // no URL was passed, nothing is loaded.
            val url = if (isCaptiveSigning || isNativeComponentsInOnlineSigningDisabled) {
                if (DSISharedPreferences(requireContext()).enableBrandingInCaptiveSigning) {
                    // webViewUrl was checked for null just above and is not reassigned in between,
                    // so the non-null assertion holds.
                    viewModel.getCaptiveSigningUrlWithBranding(webViewUrl!!)
                } else {
                    viewModel.getCaptiveSigningUrl(webViewUrl!!)
                }
            } else {
                viewModel.getLocalizedSigningUrl(webViewUrl!!)
            }
            DSMLog.d(TAG, "webView Url: $url")

            webView.loadUrl(url)
        }

        // If permission is already granted, updates start at once. Otherwise the activity asks,
        // and onLocationAccessGranted starts updates if the user allows it. An activity that is
        // not a DSIActivity gets neither path.
        if (activity is DSIActivity && (activity as DSIActivity).isLocationPermissionAlreadyGranted) {
            LocationUpdatesManager.requestLocationUpdates(DSMCore.getInstance().context)
        } else {
            (activity as? DSIActivity)?.requestLocationAccess(this)
        }

        activity?.let {
            // The observer is tied to the view lifecycle. LOADING shows the transparent progress
            // overlay, SUCCESS hides it and opens the file, and ERROR hides it and logs the
            // exception.
            downloadFileViewModel.downloadFileLiveDataWrapper.observe(viewLifecycleOwner, Observer { resource ->
                when (resource.status) {
                    ResourceStatus.LOADING -> {
                        toggleProgressBar(true)
                    }

                    ResourceStatus.SUCCESS -> {
                        toggleProgressBar(false)
                        (resource.data as? Uri)?.let {
                            val fileUri = it.toString()
                            if (fileUri.contains(".zip") ||
                                fileUri.contains(".html")
                            ) {
                                val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                startActivity(intent)
                            } else {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.setDataAndType(it, "application/pdf")
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                startActivity(intent)
                            }
                        }
                    }

                    ResourceStatus.ERROR -> {
                        toggleProgressBar(false)
                        (resource.exception as DSSigningException?)?.let {
                            DSMLog.e(TAG, it)
                        }
                    }
                }
            })
        }
    }

    /**
     * Location updates stop whenever the fragment leaves the foreground. Failures while
     * unregistering, such as a receiver that was never registered, are logged at debug level and
     * then ignored.
     */
    override fun onPause() {
        LocationUpdatesManager.stopLocationUpdates(DSMCore.getInstance().context)
        super.onPause()
        try {
            activity?.unregisterReceiver(connectivityReceiver)
        } catch (e: Exception) {
            DSMLog.d(TAG, e)
        }
    }

    /**
     * Removes the signing bridge from the main view and unregisters the download receiver only
     * when the flag says it was registered. Clearing the flag stops a later call from trying to
     * unregister it again.
     */
    override fun onDestroy() {
        LocationUpdatesManager.stopLocationUpdates(DSMCore.getInstance().context)
        webView.removeJavascriptInterface(DS_SIGNING_EVENT_INTERFACE)
        try {
            if (viewModel.downloadReceiverRegistered) {
                activity?.unregisterReceiver(downloadFileViewModel.downloadReceiver)
                viewModel.downloadReceiverRegistered = false
            }
        } catch (e: Exception) {
            DSMLog.d(TAG, e)
        }
        super.onDestroy()
    }

    /**
     * Each time the menu is built, the title, the subtitle and the toolbar are refreshed, so the
     * button follows the current isInteractable and canFinish values.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        getInterface()?.setTitle(envelopeName ?: "")

        if (currentSignerName != null && activity != null && isAdded && context != null) {
            val signerName = getInterface()
            signerName?.setSubTitle(
                resources.getString(
                    R.string.ds_signing_actionbar_now_signing,
                    currentSignerName
                )
            )
        }

        updateFinishButton()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        webView.isFocusable = true
        webView.requestFocus()

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)
        // Remote debugging of WebView content is enabled only in debug builds of the core module.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        val isAuthNeeded = DSISharedPreferences(webView.context).isAuthNeeded
        var userAgentString = webSettings.userAgentString
        // The suffix is appended to the platform user agent. Captive sessions get " - DROIDSDK
        // Captive Signing" when the auth preference is set and " - DROIDSDK URL Signing"
        // otherwise. Non-captive sessions get " - DROIDSDK Signing".
        userAgentString += if (isCaptiveSigning) {
            if (isAuthNeeded) USER_AGENT_CAPTIVE_SIGNING else USER_AGENT_CAPTIVE_SIGNING_URL
        } else {
            USER_AGENT_ONLINE_SIGNING
        }

        webSettings.userAgentString = userAgentString
        webSettings.domStorageEnabled = DSISharedPreferences(
            webView.context
        ).isDomStorageEnabled()
        // The page reaches the fragment by calling receiveMessage on the object named
        // DSSigningApplication. Interfaces registered under the three listed names are removed, so
        // page script cannot reach them.
        signingEventInterface = SigningEventInterface(this)
        webView.addJavascriptInterface(signingEventInterface, DS_SIGNING_EVENT_INTERFACE)
        webView.removeJavascriptInterface("searchBoxJavaBridge_")
        webView.removeJavascriptInterface("accessibility")
        webView.removeJavascriptInterface("accessibilityTraversal")
        setWebViewClient(webView)
        setWebChromeClient(webView)
    }

    /**
     * Called to show / hide the finish button and update its text
     */
    private fun updateFinishButton() {
        bottomToolbar.visibility =
            if (viewModel.isInteractable && !isCaptiveSigning && !isNativeComponentsInOnlineSigningDisabled) View.VISIBLE else View.GONE
        // The button is re-enabled and re-branded only when interactable. When the page is not
        // interactable, the enabled state is left as toggleProgressBar or showSigningErrorFragment
        // last set it.
        if (viewModel.isInteractable) {
            nextButton.isEnabled = true

            // Apply branding after inflation, when the widgets are available
            val appearance = DSMDomain.getInstance().appearance
            BrandingUtils.applyToolBarButtonStyle(appearance, nextButton, bottomToolbarContainer)
        }
        if (canFinish) {
            nextButton.setText(R.string.ds_finish)
        } else {
            nextButton.setText(R.string.ds_next)
        }
    }

    /**
     * Hands the bound progress bar to the base class. It is valid only after onCreateView.
     */
    override fun retrieveProgressBar(): ProgressBar {
        return progressBar
    }

    /**
     * The WebView calls this on a background thread, so removing the bridge is posted to the
     * view's UI thread. After a plain http request the bridge stays removed until
     * reloadSigningEventInterface adds it back.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Remove the signing event bridge as soon as a plain http request is seen
        if (request != null && request.url.scheme == "http") {
            webView.post { webView.removeJavascriptInterface(DS_SIGNING_EVENT_INTERFACE) }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        DSMLog.d(TAG, "url: $url")
        val newUri = DSMCore.getInstance().networkConfig.restBaseUrl
        val endpointUri = Uri.parse(url)
        if (context != null) {
            if (DSISharedPreferences(context!!).isThirdPartyUrlsDisabled()) {
                if (endpointUri.host == null || !(newUri.contains(endpointUri.host!!) || "https://docucdn-a.akamaihd.net/".contains(
                        endpointUri.host!!
                    ) || "https://a.dalvoza.com/".contains(endpointUri.host!!))
                ) {
                    return false
                }
            }
            return didHandleUrlEvent(url)
        } else {
            return false
        }
    }

    /**
     * Each popup gets a fresh WebView placed over the main one. It shares the signing bridge and
     * adds the print bridge, and it cannot open further windows automatically. Handing it to the
     * WebViewTransport and sending the message makes the platform load the new window into it.
     * Returning true reports that the window was created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        webView2Layout.visibility = View.VISIBLE
        // Removes any earlier popup view so that only the newest one is attached to the layout.
        webView2Layout.removeAllViews()
        toggleProgressBar(true)
        webView2 = WebView(requireContext())
        webView2!!.addJavascriptInterface(signingEventInterface, DS_SIGNING_EVENT_INTERFACE)
        webView2!!.removeJavascriptInterface("searchBoxJavaBridge_")
        webView2!!.removeJavascriptInterface("accessibility")
        webView2!!.removeJavascriptInterface("accessibilityTraversal")
        printInterface = PrintInterface(this)
        webView2!!.addJavascriptInterface(printInterface!!, DS_PRINT_INTERFACE)
        val webSettings: WebSettings = webView2!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = false
        webSettings.domStorageEnabled = DSISharedPreferences(
            webView2!!.context
        ).isDomStorageEnabled()

        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        webView2!!.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The host of the original signing URL, or null when no URL was passed. In the
                // null case, every URL that is not a document URL is opened externally.
                val host = if (webViewUrl != null) Uri.parse(webViewUrl).host else null

                if (url.toLowerCase(Locale.getDefault()).contains("envelopepdf.aspx") ||
                    url.toLowerCase(Locale.getDefault()).contains("printableversiondocumentpdf.aspx") ||
                    url.toLowerCase(Locale.getDefault()).contains("envelopeesign.aspx") ||
                    url.toLowerCase(Locale.getDefault()).contains("signonpaper/download")) {
                    viewModel.connectPrintInterface(webView2!!)
                    view.loadUrl(url)
                    webView2?.setDownloadListener(downloadListener)
                } else if (host != null && host.equals(Uri.parse(url).host, ignoreCase = true)) {
                    return false
                } else {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                }

                return true
            }

            // Hides the overlay that onCreateWindow showed.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                toggleProgressBar(false)
            }
        })

        webView2!!.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        webView2Layout.addView(webView2)

        // Per the platform contract, resultMsg.obj is a WebViewTransport, and the new WebView must
        // be set on it before the message is sent.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = webView2
        resultMsg.sendToTarget()

        return true
    }

    /**
     * Permission results go to the download view model together with their request code, which
     * that view model uses to continue its flow.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        downloadFileViewModel.onRequestPermissionsResult(
            requireContext(),
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * Runs after every page load in the main view. It reconnects the signing event interface
     * through the view model, records render telemetry with the current time, and hides the
     * overlay.
     */
    override fun onPageFinished(view: WebView, url: String) {
        viewModel.connectSigningEventInterface()
        val fragment = getInterface()
        fragment?.cacheSigningRenderTelemetryEvent(System.currentTimeMillis())

        toggleProgressBar(false)
    }

    /**
     * Every error is recorded in telemetry as "code: description". An uppercased description
     * containing ERR_CONNECTION_RESET or ERR_EMPTY_RESPONSE gets a dialog tagged with that
     * constant. For example, "net::err_connection_reset" becomes "NET::ERR_CONNECTION_RESET",
     * which matches. All other errors are only logged and passed to super.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        cacheSigningErrorTelemetryEvent("$errorCode: $description")
        val errorDesc = description.uppercase(Locale.ENGLISH)
        if (errorDesc.contains(SIGNING_ERR_CONNECTION_RESET_EXCEPTION)) {
            logAndShowErrorDialog(
                view,
                envelopeId,
                description,
                SIGNING_ERR_CONNECTION_RESET_EXCEPTION
            )
        } else if (errorDesc.contains(SIGNING_ERR_EMPTY_RESPONSE_EXCEPTION)) {
            logAndShowErrorDialog(
                view,
                envelopeId,
                description,
                SIGNING_ERR_EMPTY_RESPONSE_EXCEPTION
            )
        } else {
            val logMessage = "onReceivedError called for request: $failingUrl " + "errorCode: $errorCode errorDesc: $description"
            DSMLog.e(TAG, logMessage)
            super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    /**
     * The handler is cancelled first, so the load does not continue over the failed certificate.
     * This happens even when the fragment is detached and no dialog can be shown.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
        DSMLog.e(TAG, "onReceivedSslError")
        if (activity == null || !isAdded || context == null) return

        showErrorAndFinish(getString(R.string.ds_error_signing_envelope))
    }

    /**
     * The auth challenge is cancelled without supplying credentials, and the session ends through
     * the finish-with-error dialog.
     */
    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        handler?.cancel()
        DSMLog.e(TAG, "onReceivedHttpAuthRequest")

        if (activity == null || !isAdded || context == null) return

        showErrorAndFinish(getString(R.string.ds_error_signing_envelope))
    }

    /**
     * Only a CaptiveSigningActivity host is served. Without camera permission, the activity is
     * asked for it and the chooser is launched from the callback. With permission, the chooser is
     * launched at once. In both cases the activity receives the file callback and photoUri. With
     * other activities nothing happens here.
     */
    override fun onFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        if (activity is CaptiveSigningActivity) {
            val captiveSigningActivity = activity as CaptiveSigningActivity
            val isCameraPermissionAlreadyGranted = captiveSigningActivity.isCameraPermissionAlreadyGranted
            if (!isCameraPermissionAlreadyGranted) {
                captiveSigningActivity.requestCameraAccess(object : DSIActivity.ICameraAccess {
                    override fun onCameraAccessGranted(granted: Boolean) {
                        startActivityForResult(
                            if (context != null) getPickImageIntent(
                                requireContext(),
                                granted
                            ) else null,
                            UIUtils.REQUEST_SINGLE_IMAGE
                        )
                        // photoUri lives in the companion object, so all instances share it. When
                        // no camera intent was built, it keeps whatever value it had before.
                        captiveSigningActivity.fileCallback(filePathCallback, photoUri)
                    }
                })
                return
            } else {
                startActivityForResult(
                    if (context != null) getPickImageIntent(
                        requireContext(),
                        isCameraPermissionAlreadyGranted
                    ) else null, UIUtils.REQUEST_SINGLE_IMAGE
                )
            }
        }

        if (activity is CaptiveSigningActivity) {
            (activity as CaptiveSigningActivity).fileCallback(filePathCallback, photoUri)
        }
    }

    /**
     * Builds one targeted intent for each app that can pick from the image gallery and, when
     * camera permission is granted, one for each camera app. The last intent in the list becomes
     * the chooser's main target and the rest become initial intents. For example, 2 gallery apps
     * and 1 camera app give the camera app as the main target. An empty list returns null.
     */
    private fun getPickImageIntent(context: Context, isCameraPermissionAlreadyGranted: Boolean): Intent? {
        var chooserIntent: Intent? = null
        var intentList: MutableList<Intent> = mutableListOf()
        val pickIntent =
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )

        intentList = addIntentsToList(context, intentList, pickIntent).toMutableList()

        if (isCameraPermissionAlreadyGranted) {
            // The temporary JPEG is exposed through the FileProvider authority, so the camera app
            // can write to it through photoUri.
            val photoFile = UIUtils.createTempFile(context, "DS_SDK_SWP", ".jpg")
            photoUri = FileProvider.getUriForFile(
                context.applicationContext,
                UIUtils.getFileProviderAuthority(context),
                photoFile
            )
            val takePhotoIntent =
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    photoUri
                )
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Camera intents are added only when some activity resolves ACTION_IMAGE_CAPTURE.
            if (takePhotoIntent.resolveActivity(context.packageManager) != null) {
                intentList = addIntentsToList(context, intentList, takePhotoIntent).toMutableList()
            }
        }
        if (intentList.size > 0) {
            chooserIntent = Intent.createChooser(
                intentList.removeAt(intentList.size - 1),
                "Choose"
            )
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                intentList.toTypedArray<Parcelable>()
            )
        }

        return chooserIntent
    }

    /**
     * Mutates and returns the same list, adding one copy of the intent per resolving activity,
     * each pinned to that activity's package with setPackage. A query with no matches leaves the
     * list unchanged.
     */
    private fun addIntentsToList(
        context: Context,
        list: MutableList<Intent>,
        intent: Intent
    ): List<Intent> {
        val resInfo = context.packageManager.queryIntentActivities(intent, 0)
        for (info in resInfo) {
            val packageName = info.activityInfo.packageName
            val targetedIntent = Intent(intent)
            targetedIntent.setPackage(packageName)
            list.add(targetedIntent)
        }
        return list
    }

    /**
     * An automatic login request is never answered. It is logged and ends in the finish-with-error
     * dialog when the fragment is attached.
     */
    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?
    ) {
        DSMLog.e(TAG, "onReceivedLoginRequest")
        if (activity == null || !isAdded || context == null) return

        showErrorAndFinish(getString(R.string.ds_error_signing_envelope))
    }

    /**
     * Null ids and a null reason are left out of the map rather than sent as "null".
     * is_captive_signing_with_url is added only when neither a signer name nor a signer type was
     * passed in the arguments.
     */
    private fun cacheSigningErrorTelemetryEvent(error: String?) {
        val telemetryParam = HashMap<String, String>()

        if (envelopeId != null) {
            telemetryParam["envelopeID"] = envelopeId.toString()
        }
        if (recipientId != null) {
            telemetryParam["recipientID"] = recipientId.toString()
        }
        if (error != null) {
            telemetryParam["error_reason"] = error
        }

        telemetryParam["is_captive_signing"] = isCaptiveSigning.toString()

        if (currentSignerName == null && currentSignerType == null) {
            telemetryParam["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }

        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_ERROR.category,
            TelemetryEventCategory.ONLINE_SIGNING_ERROR.event,
            telemetryParam
        )
    }

    /**
     * launch_duration is included only when it is present and not negative, so a value of 2350 is
     * sent as "2350". signing_type is mapped from the signer type through RecipientUtils, and
     * brandId is added only when set.
     */
    @Throws(DSMCoreException::class)
    private fun cacheStartSigningTelemetryEvent(
        envelopeId: String?,
        recipientId: String?,
        launchDuration: Long?
    ) {
        val telemetryParam = HashMap<String, String>()

        currentSignerType?.let {
            telemetryParam["signing_type"] = RecipientUtils.getSignerType(it).type
        }
        envelopeId?.let {
            telemetryParam["envelopeID"] = it
        }
        recipientId?.let {
            telemetryParam["recipientID"] = it.toString()
        }
        launchDuration?.let {
            if (it >= 0) {
                telemetryParam["launch_duration"] = it.toString()
            }
        }

        telemetryParam["is_captive_signing"] = isCaptiveSigning.toString()
        brandId?.let {
            telemetryParam["brandId"] = it
        }

        if (currentSignerName == null && currentSignerType == null) {
            telemetryParam["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }

        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_START_SIGNING.category,
            TelemetryEventCategory.ONLINE_SIGNING_START_SIGNING.event,
            telemetryParam
        )
    }

    /**
     * Forwards to the older overload with a composite message. Because that message contains the
     * error description, the ERR_ substring checks there still match. The telemetry reason becomes
     * "code: onReceivedError called for request: ...".
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        val url = request.url.toString()
        val errorCode = error.errorCode
        val errorDesc = error.description?.toString()

        onReceivedError(
            view,
            errorCode,
            "onReceivedError called for request: $url errorCode: $errorCode errorDesc: $errorDesc",
            url
        )
    }

    /**
     * Returns null whenever no activity is attached or the activity does not implement the
     * interface, and every caller treats null as "do nothing".
     */
    private fun getInterface(): IOnlineSigningApiFragment? {
        var fragment: IOnlineSigningApiFragment? = null

        if (activity is IOnlineSigningApiFragment) {
            fragment = activity as IOnlineSigningApiFragment?
        }

        return fragment
    }

    /**
     * This method and the delegates below are the public entry points for the host. Each one
     * forwards directly to the view model, which talks to the loaded page.
     */
    fun getUiVersion(apiVersionCallback: SigningValueCallback<Int>) {
        viewModel.getUiVersion(apiVersionCallback)
    }

    fun adoptSignature(signatureImageId: String) {
        viewModel.adoptSignature(signatureImageId)
    }

    fun adoptInitials(initialsImageId: String) {
        viewModel.adoptInitials(initialsImageId)
    }

    /**
     * A detached fragment is skipped. Otherwise a white overlay with the finishing text appears,
     * and the result is delivered to FinishSigningValueCallback.
     */
    private fun handleFinishSigning() {

        if (activity == null || !isAdded || context == null) return

        toggleProgressBar(true, getString(R.string.ds_signing_finishing_signing))
        viewModel.finishSigning(FinishSigningValueCallback())
    }

    /**
     * A detached fragment is skipped. Otherwise a white overlay with the declining text covers the
     * page while the view model sends the reason and the consent flag.
     */
    fun declineSigning(reason: String?, withdrawConsent: Boolean) {

        if (activity == null || !isAdded || context == null) return

        toggleProgressBar(true, getString(R.string.ds_signing_declining_signing))
        viewModel.declineSigning(reason, withdrawConsent)
    }

    fun adoptSignatureOrInitials(base64Image: String, isSignatureDrawn: Boolean) {
        viewModel.adoptSignatureOrInitials(base64Image, isSignatureDrawn)
    }

    fun cancelAdoptSignatureOrInitials() {
        viewModel.cancelAdoptSignatureOrInitials()
    }

    fun acceptConsumerDisclosure() {
        viewModel.acceptConsumerDisclosure()
    }

    fun setInPersonSignerEmail(inPersonSignerEmail: String?) {
        viewModel.setInPersonSignerEmail(inPersonSignerEmail)
    }

    /**
     * The view model is told first and the host second, so the page side is cancelled before the
     * host reacts.
     */
    fun cancelSigning() {
        viewModel.cancelSigning()
        val fragment = getInterface()
        fragment?.signingCanceled()
    }

    private fun didHandleUrlEvent(url: String): Boolean {
        if (activity == null || !isAdded || context == null || childFragmentManager == null || childFragmentManager.isDestroyed) return false

        return try {
            val parsedUri = Uri.parse(url)
            val event = parsedUri.getQueryParameter("event")

            val isZipDownload = url.contains("download/zip", true)

            if (isZipDownload) {
                webView.loadUrl(url)
                webView.setDownloadListener(downloadListener)
                true
            } else if (event != null && getInterface() != null) {
                // Any event ends interactivity, which stops geolocation forwarding and makes
                // updateFinishButton hide the toolbar.
                viewModel.isInteractable = false
                toggleProgressBar(false)
                when (event) {
                    "cancel" -> {
                        getInterface()?.signingCanceled()
                        return true
                    }
                    "fax_pending" -> {
                        // Setting this flag makes the next onResume reload the signing page after
                        // the external viewer returns.
                        viewModel.faxPending = true
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        return true
                    }
                    "signing_complete" -> {
                        getInterface()?.signingFinished()
                        return true
                    }
                    "session_timeout", "ttl_expired" -> {
                        getInterface()?.finishSigningWithError("Signing session is expired")
                        return true
                    }
                    "id_check_failed" -> {
                        cacheSigningErrorTelemetryEvent(getString(R.string.ds_signing_id_check_failed_title))
                        // Single-button dialog. Its positive action reports signingCanceled to the
                        // host.
                        currentDialog = displayDialog(
                            childFragmentManager,
                            DIALOG_ID_CHECK_FAILED,
                            getString(R.string.ds_signing_id_check_failed_title),
                            getString(R.string.ds_signing_id_check_failed_message),
                            getString(android.R.string.yes),
                            null,
                            null,
                            false
                        )

                        return true
                    }
                    "exception" -> {
                        cacheSigningErrorTelemetryEvent(getString(R.string.ds_signing_document_error_occurred))
                        // The positive button, labelled try again, restarts signing. The negative
                        // tag has no case in genericConfirmationNegativeAction, so cancel only
                        // closes the dialog.
                        currentDialog = displayDialog(
                            childFragmentManager,
                            DIALOG_SIGNING_EXCEPTION,
                            getString(R.string.ds_signing_document_error_occurred),
                            getString(R.string.ds_signing_generic_exception),
                            getString(R.string.ds_try_again),
                            getString(android.R.string.cancel)
                        )

                        return true
                    }
                    "access_code_failed" -> {
                        cacheSigningErrorTelemetryEvent(getString(R.string.ds_signing_access_code_failed))
                        // The positive button reports the failed access code to the host through
                        // signingFailedAccessCode.
                        currentDialog = displayDialog(
                            childFragmentManager,
                            DIALOG_ACCESS_CODE_FAILED,
                            getString(R.string.ds_signing_access_code_failed),
                            getString(R.string.ds_signing_wrong_cccess_code),
                            getString(android.R.string.yes),
                            null,
                            null,
                            false
                        )

                        return true
                    }
                    "decline" -> {
                        getInterface()?.signingDeclined()
                        return true
                    }
                    else -> {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    }
                }
                true
            } else {
                false
            }
        } catch (e: UnsupportedOperationException) {
            DSMLog.d(TAG, "Error parsing URI $url error: ${e.message}")
            cacheSigningErrorTelemetryEvent(e.message)
            false
        }
    }

    /**
     * Reflects the most recent getDeclineOptions result. It is false until that call's callback
     * first runs.
     */
    fun canDecline(): Boolean {
        return canDecline
    }

    fun hideDeclineMenuOption(): Boolean {
        return viewModel.hideDeclineMenuOption()
    }

    /**
     * Removing the interface before adding it means it is registered exactly once under the bridge
     * name. This also restores it after shouldInterceptRequest removed it.
     */
    private fun reloadSigningEventInterface() {
        webView.removeJavascriptInterface(DS_SIGNING_EVENT_INTERFACE)
        webView.addJavascriptInterface(signingEventInterface, DS_SIGNING_EVENT_INTERFACE)
    }

    /**
     * The WebView calls receiveMessage on its own background thread, so the message is moved to
     * the UI thread through the activity. When the fragment has no activity, the message is
     * dropped.
     */
    class SigningEventInterface constructor(private val onlineSigningFragment: OnlineSigningFragment) {
        @JavascriptInterface
        fun receiveMessage(messageId: String, data: String) {
            DSMLog.i(TAG.plus(" .receiveMessage"), "messageId: $messageId data: $data")
            onlineSigningFragment.activity?.runOnUiThread {
                onlineSigningFragment.handleMessage(
                    messageId,
                    data
                )
            }
        }
    }

    /**
     * The popup page sends "print" to print its current content or "close" to dismiss the popup.
     * Any other value is ignored.
     */
    class PrintInterface constructor(private val onlineSigningFragment: OnlineSigningFragment) {
        @JavascriptInterface
        fun receiveMessage(data: String) {
            DSMLog.i(TAG.plus(" .receiveMessage"), "data: $data")

            onlineSigningFragment.activity?.runOnUiThread {
                if (data == "print") {
                    val printManager = onlineSigningFragment.activity?.getSystemService(Context.PRINT_SERVICE) as? PrintManager

                    printManager?.let { printManager ->
                        onlineSigningFragment.webView2?.let {
                            // The job name is "Document " followed by the text after the last
                            // "&ti=". For example, ".../p?x=1&ti=Lease" gives "Document Lease". A
                            // URL without "&ti=" splits into one segment, so the whole URL is
                            // appended, and a null URL gives "Document ".
                            val urlSegments = it.url?.split("&ti=")
                            val parameters = if (urlSegments != null && urlSegments.isNotEmpty()) urlSegments[urlSegments.size - 1] else ""
                            val documentName = "Document $parameters"

                            val printDocumentAdapter = it.createPrintDocumentAdapter(documentName)

                            printManager.print(documentName, printDocumentAdapter, PrintAttributes.Builder().build())
                        }
                    }
                } else if (data == "close") {
                    onlineSigningFragment.webView2Layout.let {
                        if (it.visibility == View.VISIBLE) {
                            onlineSigningFragment.toggleProgressBar(false)
                            it.removeAllViews()
                            it.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Passing a message gives an opaque white overlay with that text, while passing no message
     * gives a transparent overlay with the text cleared. The button is disabled while busy and
     * enabled otherwise, whatever isInteractable says, and branding is re-applied after that
     * change. Nothing happens when the fragment has no context.
     */
    private fun toggleProgressBar(isBusy: Boolean, message: String? = null) {
        val bcgColor = if (message != null) {
            R.color.ds_white
        } else {
            android.R.color.transparent
        }
        context?.let {
            progressBarContainer.setBackgroundColor(ContextCompat.getColor(requireContext(), bcgColor))
            progressBarText.text = message
            progressBarContainer.visibility = if (isBusy) View.VISIBLE else View.GONE
            progressBarContainer.bringToFront()

            nextButton.isEnabled = !isBusy

            // apply branding after inflation, when the widgets are available
            val appearance = DSMDomain.getInstance().appearance
            BrandingUtils.applyToolBarButtonStyle(appearance, nextButton, bottomToolbarContainer)
        }
    }

    /**
     * Only errorTag is used. It becomes the dialog tag, so the positive, negative and back
     * handlers can recognise these two network errors.
     */
    private fun logAndShowErrorDialog(
        view: WebView,
        envelopeId: String?,
        errorDesc: String,
        errorTag: String
    ) {
        showErrorDialog(errorTag)
    }

    /**
     * The dialog is titled as a signing error and has only a Finish button. Its tag is the error
     * constant, and the positive action clears cookies and restarts signing.
     */
    private fun showErrorDialog(errorTag: String?) {
        if (activity == null || !isAdded || context == null || childFragmentManager == null || childFragmentManager.isDestroyed) return

        currentDialog = displayDialog(
            childFragmentManager,
            errorTag,
            getString(R.string.ds_signing_signing_error),
            getString(R.string.ds_signing_unable_to_load_document),
            getString(R.string.ds_finish),
            null,
            null
        )
    }

    /**
     * Runs on the UI thread through SigningEventInterface. Messages are dropped when the fragment
     * is detached or the host does not implement the interface. The first message that gets
     * through marks the session ready, records launch telemetry, checks for a freeform document
     * and refreshes canDecline before the message itself is handled.
     */
    private fun handleMessage(messageId: String, data: String) {
        DSMLog.i(TAG.plus(".handleMessage"), "messageId: $messageId data: $data")

        if (activity == null || !isAdded || context == null || childFragmentManager == null || childFragmentManager.isDestroyed) return

        val fragment = getInterface()
        if (fragment == null) {
            return
        }

        if (awaitingFirstEvent) {
            awaitingFirstEvent = false
            viewModel.isInteractable = true
            toggleProgressBar(false)
            signingIsReady()
            // For example, with startLoadTime at 10000 and the current time at 12350,
            // launch_duration is 2350 ms.
            val launchDuration = System.currentTimeMillis() - startLoadTime
            cacheStartSigningTelemetryEvent(envelopeId, recipientId, launchDuration)
            // Only fetched here so that canDecline gets updated
            getDeclineOptions(HandleMessageValueCallback())
        }
        when (messageId) {
            "adoptFinished" -> {
                getInterface()?.signingSignatureOrInitialsAdopted()
            }
            "progressFinished" -> {
                toggleProgressBar(false)
            }
            "inPersonSignerEmailRequested" -> {
                getInterface()?.signingInPersonSignerEmailRequested(this)
            }
            "adoptSignatureRequested" -> {
                viewModel.getCurrentSignatureTabDetails(object :
                    SigningValueCallback<SigningApiAdoptSignatureTabDetails?> {
                    override fun onReceiveValue(value: SigningApiAdoptSignatureTabDetails?) {
                        getInterface()?.signingAdoptSignatureOrInitials(this@OnlineSigningFragment, value)
                    }
                })
            }
            "declineRequested" -> {
                // The payload is parsed as JSON into decline options and passed on as returned,
                // including a null result.
                val declineOptions: SigningApiDeclineOptions? = UIUtils.parseJsonResponse(
                    data,
                    SigningApiDeclineOptions::class.java
                )
                getInterface()?.signingDeclineRequested(declineOptions)
            }
            "fullScreenActivityStarted" -> {
                // Hides the toolbar while the page shows a full-screen view. The matching
                // "fullScreenActivityEnded" message brings it back.
                if (isCaptiveSigning || isNativeComponentsInOnlineSigningDisabled) {
                    return
                }
                bottomToolbarContainer.visibility = View.GONE
            }
            "fullScreenActivityEnded" -> {
                if (isCaptiveSigning || isNativeComponentsInOnlineSigningDisabled) {
                    return
                }
                bottomToolbarContainer.visibility = View.VISIBLE
                updateFinishButton()
            }
            "acceptConsumerDisclosureRequested" -> {
                if (isCaptiveSigning || isNativeComponentsInOnlineSigningDisabled) {
                    return
                }
                viewModel.getConsumerDisclosure(object : SigningValueCallback<SigningApiConsumerDisclosure?> {
                    override fun onReceiveValue(value: SigningApiConsumerDisclosure?) {
                        getInterface()?.signingConsumerDisclosureConsentRequested(this@OnlineSigningFragment, value)
                    }
                })
            }
            "sessionAboutToEnd" -> {
                // Continue keeps the session alive. Cancel or the back button finishes signing
                // with "Signing session is expired".
                currentDialog = displayDialog(
                    childFragmentManager,
                    DIALOG_SESSION_ABOUT_TO_EXPIRE,
                    getString(R.string.ds_signing_session_about_to_expire_title),
                    getString(R.string.ds_signing_session_about_to_expire_message),
                    getString(R.string.ds_continue),
                    getString(android.R.string.cancel)
                )

                return
            }
            "error" -> {
                // A dialog appears only when the payload parses and carries a non-null value.
                // Otherwise the message is ignored.
                val error: SigningApiError? = UIUtils.parseJsonResponse(data, SigningApiError::class.java)

                error?.value?.let {

                    showErrorAndFinish(it)
                }

                return
            }
            "geoLocationRequested" -> {
                // Only the last known fix is used here. If it is null, a warning is logged and the
                // page gets a location only when a later update arrives while the session is
                // interactable.
                if (activity != null) {
                    LocationUpdatesManager.lastKnownLocation(DSMCore.getInstance().context)?.let {
                        onLocationUpdate(it)
                    } ?: run {
                        DSMLog.w(TAG, "lastKnownLocation is null")
                    }
                }
            }
            "canFinishChanged" -> {
                val canFinishChanged: SigningApiCanFinishChanged? = UIUtils.parseJsonResponse(
                    data,
                    SigningApiCanFinishChanged::class.java
                )

                // A missing or unparseable payload counts as false. The button label changes the
                // next time updateFinishButton runs.
                canFinish = canFinishChanged?.canFinish ?: false
                getInterface()?.updateMenuOptions()

                return
            }
            "applyFormFieldsRequested" -> {
                getInterface()?.signingFoundFormFields(this)
            }
            "signingErrorOccurred" -> {
                DSMLog.d(TAG, "Signing Error called")
                // While a finish-with-error dialog is on screen, repeated signing errors are
                // ignored. A payload that cannot be parsed shows the generic finish-with-error
                // dialog instead.
                if (!isSigningErrorDialogDisplayed) {
                    toggleProgressBar(false)
                    val signingError: SigningApiSigningError? = UIUtils.parseJsonResponse(
                        data,
                        SigningApiSigningError::class.java
                    )

                    if (signingError != null) {
                        showSigningErrorFragment(signingError)
                    } else {
                        showErrorAndFinish(getString(R.string.ds_signing_signing_error))
                    }
                }
            }
        }
    }

    /**
     * The dialog has no title and only an OK button, and its tag is DIALOG_SHOW_ERROR_FINISH. Both
     * positive and back lead to finishSigningWithError.
     */
    private fun showErrorAndFinish(errorMessage: String) {
        if (activity == null || !isAdded || context == null || childFragmentManager == null || childFragmentManager.isDestroyed) return

        currentDialog = displayDialog(
            childFragmentManager,
            DIALOG_SHOW_ERROR_FINISH,
            null,
            errorMessage,
            getString(android.R.string.ok),
            null
        )
    }

    /**
     * Replaces any current dialog with one chosen from the error. A timeout-like message gives a
     * session-timed-out dialog that cancels signing. Otherwise the title falls back to a default
     * and "<br />" becomes a newline, so "A<br />B" reads as two lines. A reload error offers
     * continue (restart), a redirect URL offers cancel signing, and any other error offers finish.
     */
    private fun showSigningErrorFragment(signingError: SigningApiSigningError) {
        if (activity == null || !isAdded || context == null || childFragmentManager == null || childFragmentManager.isDestroyed) return

        val fragmentTag: String
        val title: String?
        val positiveAction: String
        var message: String? = null

        currentDialog?.let {
            it.dismissAllowingStateLoss()
            currentDialog = null
        }

        // The message is wrapped in an Exception only so that DSMUtils can classify it as a
        // timeout. A null errorMessage is wrapped as it is.
        if (DSMUtils.isTimeOutException(Exception(signingError.errorMessage))) {
            title = getString(R.string.ds_signing_timeout_error)
            message = getString(R.string.ds_signing_session_timed_out)
            positiveAction = getString(R.string.ds_ok)
            fragmentTag = DIALOG_SIGNING_ERROR_CANCEL_SIGNING
        } else {
            title = signingError.title ?: getString(R.string.ds_signing_error_title)
            if (signingError.errorMessage != null) message = signingError.errorMessage?.replace("<br />", "\n")
            when {
                signingError.reload -> {
                    positiveAction = getString(R.string.ds_continue)
                    fragmentTag = DIALOG_SIGNING_ERROR_RELOAD
                }
                signingError.redirectUrl != null -> {
                    positiveAction = getString(R.string.ds_signing_cancel_signing)
                    fragmentTag = DIALOG_SIGNING_ERROR_CANCEL_SIGNING
                }
                else -> {
                    positiveAction = getString(android.R.string.ok)
                    // Only this branch sets the flag, so reload and redirect errors still let
                    // later signing errors through.
                    isSigningErrorDialogDisplayed = true
                    fragmentTag = DIALOG_SHOW_ERROR_FINISH
                }
            }
        }

        // The Finish and Next button stays disabled under the dialog until toggleProgressBar or
        // updateFinishButton enables it again.
        nextButton.isEnabled = false

        // apply branding after inflation, when the widgets are available
        val appearance = DSMDomain.getInstance().appearance
        BrandingUtils.applyToolBarButtonStyle(appearance, nextButton, bottomToolbarContainer)

        cacheSigningErrorTelemetryEvent(message)

        currentDialog = displayDialog(
            childFragmentManager,
            fragmentTag,
            title,
            message,
            positiveAction,
            null
        )
    }

    /**
     * Calls getDeclineOptions() in the page. A result longer than 2 characters counts as decline
     * being possible, so an empty string, "{}" or "[]" counts as no options. When decline is
     * possible, the result is parsed with a Gson that serializes nulls. Otherwise the callback
     * receives null. When the host is gone, the callback is never called.
     */
    fun getDeclineOptions(declineOptionsCallback: SigningValueCallback<SigningApiDeclineOptions?>) {
        viewModel.evaluateSigningApiMethod("getDeclineOptions()") { value ->
            val fragment = getInterface()
            if (fragment == null) {
                return@evaluateSigningApiMethod
            }
            // This local shadows the field. this.canDecline refers to the stored value that is
            // compared and updated below.
            val canDecline = value != null && value.length > 2
            if (this.canDecline != canDecline) {
                this.canDecline = canDecline
                getInterface()?.signingCanDeclineChanged(this.canDecline)
            }
            if (this.canDecline && value != null) {
                val gson = GsonBuilder().serializeNulls().create()
                declineOptionsCallback.onReceiveValue(
                    UIUtils.parseJsonResponse(
                        gson,
                        value,
                        SigningApiDeclineOptions::class.java
                    )
                )
            } else {
                declineOptionsCallback.onReceiveValue(null)
            }
        }
    }

    override fun genericConfirmationPositiveAction(tag: String?) {
        // A null tag matches nothing. Tags with no case below also do nothing beyond the dialog
        // closing.
        if (tag == null) return
        when (tag) {
            DIALOG_SIGNING_ERROR_RELOAD -> getInterface()?.restartSigning(this)
            DIALOG_SESSION_ABOUT_TO_EXPIRE -> viewModel.keepSessionAlive()
            DIALOG_SIGNING_APPLY_FORM_FIELDS -> viewModel.applyFormFields(true)
            DIALOG_SIGNING_ERROR_CORRECT_TRY_AGAIN -> getInterface()?.finishSigningWithError(
                "The sender is currently correcting this document. Please try accessing it again later."
            )
            DIALOG_SIGNING_ERROR_TRY_AGAIN -> getInterface()?.restartSigning(this)
            DIALOG_SIGNING_EXCEPTION -> getInterface()?.restartSigning(this)
            DIALOG_ACCESS_CODE_FAILED -> getInterface()?.signingFailedAccessCode()
            DIALOG_SIGNING_DISCARD -> cancelSigning()
            DIALOG_SIGNING_ERROR_CANCEL_SIGNING -> getInterface()?.finishSigningWithError(
                "Error while Signing the envelope"
            )
            DIALOG_ID_CHECK_FAILED -> getInterface()?.signingCanceled()
            DIALOG_SHOW_ERROR_FINISH -> {
                // Clearing the flag lets a later signing error show its dialog again, if the
                // session continues.
                isSigningErrorDialogDisplayed = false
                getInterface()?.finishSigningWithError("Error while Signing the envelope")
            }
            // These tags come from showErrorDialog. Cookies are cleared before the restart so the
            // new attempt does not carry cookies from the failed one.
            SIGNING_ERR_CONNECTION_RESET_EXCEPTION, SIGNING_ERR_EMPTY_RESPONSE_EXCEPTION -> {
                DSMUtils.clearWebViewCookies()
                getInterface()?.restartSigning(this)
            }
        }
    }

    /**
     * Only session expiry, form-field application and the two network errors react to the negative
     * button. Every other tag just closes the dialog.
     */
    override fun genericConfirmationNegativeAction(tag: String?) {
        if (tag == null) return
        when (tag) {
            DIALOG_SESSION_ABOUT_TO_EXPIRE -> getInterface()?.finishSigningWithError(
                "Signing session is expired"
            )
            DIALOG_SIGNING_APPLY_FORM_FIELDS -> viewModel.applyFormFields(false)
            SIGNING_ERR_CONNECTION_RESET_EXCEPTION, SIGNING_ERR_EMPTY_RESPONSE_EXCEPTION -> {
                DSMUtils.clearWebViewCookies()
                getInterface()?.signingCanceled()
            }
        }
    }

    override fun genericConfirmationNeutralAction(tag: String?) {
        // Not implemented
    }

    /**
     * Back on the reload-error dialog re-adds the signing bridge before cancelling. Back on the
     * network-error dialogs clears cookies and cancels.
     */
    override fun genericConfirmationBackPressed(tag: String?) {
        if (tag == null) return

        when (tag) {
            DIALOG_SESSION_ABOUT_TO_EXPIRE -> getInterface()?.finishSigningWithError("Signing session is expired")
            DIALOG_SIGNING_ERROR_RELOAD -> {
                reloadSigningEventInterface()
                cancelSigning()
            }
            DIALOG_SHOW_ERROR_FINISH -> getInterface()?.finishSigningWithError("Error while Signing the envelope")
            SIGNING_ERR_CONNECTION_RESET_EXCEPTION, SIGNING_ERR_EMPTY_RESPONSE_EXCEPTION -> {
                DSMUtils.clearWebViewCookies()
                getInterface()?.signingCanceled()
            }
        }
    }

    /**
     * If a popup is open, back closes only the popup. Otherwise a discard-confirmation dialog is
     * shown on the activity's fragment manager, replacing any current dialog. Its positive button
     * runs cancelSigning, and its cancel button has no handler, so it just closes the dialog.
     */
    fun onBackPressed() {
        if (activity == null || !isAdded || context == null) return

        toggleProgressBar(false)

        if (webView2Layout.visibility == View.VISIBLE) {
            webView2Layout.removeAllViews()
            webView2Layout.visibility = View.GONE
        } else {
            val bundle = Bundle()
            bundle.putString(
                GenericConfirmationDialogFragment.PARAM_SPECIFIC_TAG,
                DIALOG_SIGNING_DISCARD
            )
            bundle.putString(GenericConfirmationDialogFragment.PARAM_TITLE, getString(R.string.ds_signing_discard_agreement))
            bundle.putString(
                GenericConfirmationDialogFragment.PARAM_MESSAGE,
                getString(R.string.ds_signing_discard_agreement_message)
            )
            bundle.putString(GenericConfirmationDialogFragment.PARAM_POSITIVE_CTA, getString(R.string.ds_signing_discard))
            bundle.putString(GenericConfirmationDialogFragment.PARAM_NEGATIVE_CTA, getString(R.string.ds_common_cancel))

            activity?.let {
                if (currentDialog != null) {
                    currentDialog!!.dismissAllowingStateLoss()
                }
                currentDialog = GenericConfirmationDialogFragment.newInstance(bundle)
                currentDialog?.show(it.supportFragmentManager)
            }
        }
    }

    /**
     * A denial is only logged. Nothing retries, and no location is sent unless the page asks and a
     * last known fix exists.
     */
    override fun onLocationAccessGranted(granted: Boolean) {
        if (!granted) {
            DSMLog.d(TAG, "Location permission not granted")
        } else {
            DSMLog.d(TAG, "Location permission granted")
            LocationUpdatesManager.requestLocationUpdates(DSMCore.getInstance().context)
        }
    }

    /**
     * Locations are forwarded only while interactable, which is after the first bridge message and
     * before any URL event ends interactivity.
     */
    override fun onLocationUpdate(location: Location) {
        // only set geolocation if interactable
        if (viewModel.isInteractable && location != null) {
            val geoLocation = SigningApiGeoLocation(location)
            viewModel.setGeoLocation(geoLocation)
        }
    }

    /**
     * True between the first bridge message and the first URL event.
     */
    val isSigningReady: Boolean
        get() = viewModel.isInteractable

    /**
     * The freeform check may answer off the UI thread, so the result is posted back to it. A true
     * answer ends the session with the no-tabs error. Any non-null answer refreshes the host menu,
     * and a null answer does nothing.
     */
    private fun signingIsReady() {
        if (activity == null || !isAdded || context == null) return

        viewModel.isFreeform(object : SigningValueCallback<Boolean> {
            override fun onReceiveValue(value: Boolean?) {
                value?.let { unwrappedValue ->
                    activity?.runOnUiThread {
                        if (unwrappedValue) {
                            val errorMsg =
                                getString(R.string.ds_signing_no_tabs)

                            showErrorAndFinish(errorMsg)
                        }

                        getInterface()?.updateMenuOptions()
                    }
                }
            }
        })
    }

    companion object {
        /**
         * Used as the log tag in every call in this class, including those made from the nested
         * bridge classes.
         */
        val TAG: String = OnlineSigningFragment::class.java.simpleName

        /**
         * These keys must match between newInstance, which writes the bundle, and onViewCreated,
         * which reads it.
         */
        const val EXTRA_ENVELOPE_ID = "EnvelopeId"
        const val EXTRA_RECIPIENT_ID = "RecipientId"
        const val EXTRA_ENVELOPE_NAME = "envelopeName"
        const val EXTRA_CURRENT_SIGNER_NAME = "currentSignerName"
        const val EXTRA_CURRENT_SIGNER_TYPE = "currentSignerType"
        const val EXTRA_SIGNER_ALSO_SENDER = "isSignerAlsoSender"
        const val EXTRA_IS_CAPTIVE_SIGNING = "isCaptiveSigning"
        const val EXTRA_WEB_URL = "webUrl"
        const val EXTRA_BRAND_ID = "brandId"

        private const val WEB_VIEW_BLANK_PAGE = "about:blank"
        /**
         * These two values are matched against the uppercased error description and are also used
         * as dialog tags.
         */
        private const val SIGNING_ERR_CONNECTION_RESET_EXCEPTION = "ERR_CONNECTION_RESET"
        private const val SIGNING_ERR_EMPTY_RESPONSE_EXCEPTION = "ERR_EMPTY_RESPONSE"
        private const val USER_AGENT_ONLINE_SIGNING: String = " - DROIDSDK Signing"
        private const val USER_AGENT_CAPTIVE_SIGNING_URL: String =
            " - DROIDSDK URL Signing"
        private const val USER_AGENT_CAPTIVE_SIGNING: String = " - DROIDSDK Captive Signing"
        /**
         * These are the names under which the two bridges are visible to page script in the
         * WebView.
         */
        private const val DS_SIGNING_EVENT_INTERFACE = "DSSigningApplication"
        private const val DS_PRINT_INTERFACE = "DSSigningApplicationPrint"

        /**
         * Each tag is handed back to the genericConfirmation methods, so every tag must be
         * distinct to select the right action.
         */
        private const val DIALOG_SIGNING_EXCEPTION = "DialogSigningException"
        const val DIALOG_SIGNING_DISCARD = "DialogSigningDiscard"
        const val DIALOG_SIGNING_APPLY_FORM_FIELDS =
            "DialogSigningApplyFormFields"
        const val DIALOG_SIGNING_ERROR_CORRECT_TRY_AGAIN =
            "DialogSigningErrorCorrectTryAgain"
        private const val DIALOG_SIGNING_ERROR_CANCEL_SIGNING = "DialogSigningErrorCancelSigning"
        private const val DIALOG_SIGNING_ERROR_TRY_AGAIN = "DialogSigningErrorTryAgain"
        private const val DIALOG_SIGNING_ERROR_RELOAD = "DialogSigningErrorReload"
        private const val DIALOG_SHOW_ERROR_FINISH = "DialogShowErrorAndFinish"
        private const val DIALOG_ACCESS_CODE_FAILED = "DialogAcessCodeFailed"
        private const val DIALOG_SESSION_ABOUT_TO_EXPIRE = "DialogSessionAboutToExpire"
        private const val DIALOG_ID_CHECK_FAILED = "DialogIDCheckFailed"

        /**
         * Held at class level, so it outlives any single fragment instance and is shared between
         * them.
         */
        private var photoUri: Uri? = null

        /**
         * Create a new instance of this fragment with the provided data
         *
         * @param envelopeId         -> Envelope id
         * @param recipientId        -> Recipient id
         * @param envelopeName       -> Envelope name
         * @param signerName         -> Current signer name
         * @param signerType         -> Current signer type
         * @param isSignerAlsoSender -> specifies whether current signer is also sender
         * @param webUrl             -> Web URL
         * @param isCaptiveSigning   -> specifies whether the signing is captive
         * @param brandId            -> Brand id
         * @return -> Online signing fragment
         */
        fun newInstance(
            envelopeId: String,
            recipientId: String?,
            envelopeName: String?,
            signerName: String?,
            signerType: DSRecipientType?,
            isSignerAlsoSender: Boolean,
            webUrl: String?,
            isCaptiveSigning: Boolean,
            brandId: String?
        ): OnlineSigningFragment {
            // Nullable values are left out of the bundle when null, so onViewCreated reads null
            // for them. webUrl is always put, even when it is null.
            val args = Bundle()
            args.putString(EXTRA_ENVELOPE_ID, envelopeId)
            recipientId?.let { args.putString(EXTRA_RECIPIENT_ID, recipientId) }
            envelopeName?.let { args.putString(EXTRA_ENVELOPE_NAME, envelopeName) }
            signerName?.let { args.putString(EXTRA_CURRENT_SIGNER_NAME, signerName) }
            signerType?.let { args.putSerializable(EXTRA_CURRENT_SIGNER_TYPE, signerType) }
            args.putBoolean(EXTRA_SIGNER_ALSO_SENDER, isSignerAlsoSender)
            args.putString(EXTRA_WEB_URL, webUrl)
            args.putBoolean(EXTRA_IS_CAPTIVE_SIGNING, isCaptiveSigning)
            brandId?.let { args.putString(EXTRA_BRAND_ID, brandId) }

            val fragment = OnlineSigningFragment()
            fragment.arguments = args
            return fragment
        }

    }
}
