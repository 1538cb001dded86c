/*
 * The activity runs an OAuth authorization-code sign-in inside a WebView. onCreate checks the
 * configured client id and redirect URI, builds the authorization URL from the account server base
 * URL and loads it. shouldOverrideUrlLoading watches for navigation to the redirect URI, reads the
 * code with getAuthCode and passes it to the view model's fetchAuthToken. The observer on
 * userInfoLiveDataWrapper then reports success or error to the proxy authentication listener and
 * finishes. A "Logged in with different account" error instead opens a confirmation dialog, and
 * the view model's isDialogShown flag stops it from being stacked.
 */
package com.dalvoza.androidsdk.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.fragments.GenericConfirmationDialogFragment
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.util.BrandingUtils
import com.dalvoza.androidsdk.ui.viewmodels.LoginActivityViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory
import java.util.Locale

/**
 * This activity loads the oauth auth page
 *
 */
class LoginActivity : DSWebActivity(),
    GenericConfirmationDialogFragment.IGenericConfirmationDialogInterface {

    /**
     * Assigned only in the valid-configuration branch of onCreate, so reading it after the
     * missing-config branch throws UninitializedPropertyAccessException.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Read once in onCreate, and every outcome is reported through it; when it is null, outcomes
     * just finish the activity.
     */
    private var proxyAuthenticationListener: DSAuthenticationListener? = null
    /**
     * Obtained through ViewModelProviders, so it and its isDialogShown flag outlive configuration
     * changes of this activity.
     */
    private lateinit var viewModel: LoginActivityViewModel

    companion object {
        const val EXTRA_PARAM_EMAIL = "email"
        const val EXTRA_PRAM_USER_ACCOUNT_ID = "userAccountID"
        const val AUTHENTICATION_LOGIN_PATH = "oauth/auth"

        const val AUTHENTICATION_PARAM_KEY_CLIENT_ID = "client_id"
        const val AUTHENTICATION_PARAM_KEY_RESPONSE_TYPE = "response_type"
        const val AUTHENTICATION_PARAM_KEY_REDIRECT_URI = "redirect_uri"
        const val AUTHENTICATION_PARAM_KEY_SCOPE = "scope"
        const val AUTHENTICATION_PARAM_KEY_LOGIN_HINT = "login_hint"
        const val AUTHENTICATION_PARAM_KEY_UI_LOCALES = "ui_locales"
        const val AUTHENTICATION_PARAM_KEY_UI_FLAVORS = "ui_flavors"

        const val AUTHENTICATION_PARAM_VALUE_CODE = "code"
        const val AUTHENTICATION_PARAM_VALUE_SCOPE = "signature extended"
        /**
         * Space-separated flags sent as a single ui_flavors value; Uri.Builder percent-encodes the
         * spaces.
         */
        const val AUTHENTICATION_PARAM_VALUE_UI_FLAVORS =
            "no_footer no_cancellation no_sign_up no_advertisement"

        /**
         * Message of the exception reported when the redirect URL carries no usable code.
         */
        const val ERROR_AUTHENTICATION_CODE_NULL_EMPTY = "Auth code is null or empty"

        private const val TAG = "LoginActivity"

        private const val DIALOG_DELETE_CACHED_DATA_TAG = "DeleteCachedDataTag"

        /**
         * Lives in the companion, so all instances share it; each onCreate with valid config
         * overwrites it from the intent, and shouldOverrideUrlLoading passes it to fetchAuthToken.
         */
        var userAccountId: String? = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(LoginActivityViewModel::class.java)

        // Fetched before the configuration check so the else branch can still report its error.
        proxyAuthenticationListener = DSMDomain.getInstance().proxyAuthenticationListener

        setContentView(R.layout.ds_login_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = resources.getString(R.string.ds_login_text)

        val appearance = DSMDomain.getInstance().appearance

        val window = window
        val toolbarImage = findViewById<ImageView>(R.id.toolbar_logo)
        val subTitle = findViewById<TextView>(R.id.toolbar_sub_title)
        BrandingUtils.applyCustomAppearance(
            appearance,
            window,
            toolbar,
            toolbarImage,
            toolbarTitle,
            subTitle
        )

        val clientId = DSMCore.getInstance().oauthClientId
        val redirectUri = DSMCore.getInstance().redirectUri

        // The URL and the redirect detection both need these two values; if either is null or
        // empty, the else branch reports an error, sets RESULT_CANCELED and finishes.
        if (!clientId.isNullOrEmpty() && !redirectUri.isNullOrEmpty()) {

            progressBar = findViewById(R.id.ds_login_progress_bar)
            val email = intent.getStringExtra(EXTRA_PARAM_EMAIL)
            userAccountId = intent.getStringExtra(EXTRA_PRAM_USER_ACCOUNT_ID)

            val webView = findViewById<WebView>(R.id.ds_login_webview)
            setWebViewClient(webView)
            setWebChromeClient(webView)

            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.allowFileAccess = false

            //this will clear the Webview cache and Webview's cookie jar
            //setting cache mode to Load_NO_CACHE, which doesn't use cache or saved data
            //load resources from network
            webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
            DSMUtils.clearWebViewCookies()

            // path() replaces any path in the base URL, so a base of host/x gives
            // host/oauth/auth?client_id=…&response_type=code&redirect_uri=…&ui_locales=en_US&ui_flavors=…&scope=signature%20extended,
            // with the locale as Locale.toString() forms it.
            val authUri: Uri.Builder =
                Uri.parse(DSMCore.getInstance().networkConfig.accountServerBaseUrl)
                    .buildUpon()
                    .path(AUTHENTICATION_LOGIN_PATH)
                    .appendQueryParameter(
                        AUTHENTICATION_PARAM_KEY_CLIENT_ID,
                        DSMCore.getInstance().oauthClientId
                    )
                    .appendQueryParameter(AUTHENTICATION_PARAM_KEY_RESPONSE_TYPE, AUTHENTICATION_PARAM_VALUE_CODE)
                    .appendQueryParameter(AUTHENTICATION_PARAM_KEY_REDIRECT_URI,
                        DSMCore.getInstance().redirectUri
                    )
                    .appendQueryParameter(AUTHENTICATION_PARAM_KEY_UI_LOCALES, Locale.getDefault().toString())
                    .appendQueryParameter(AUTHENTICATION_PARAM_KEY_UI_FLAVORS, AUTHENTICATION_PARAM_VALUE_UI_FLAVORS)
                    .appendQueryParameter(AUTHENTICATION_PARAM_KEY_SCOPE, AUTHENTICATION_PARAM_VALUE_SCOPE)

            // TextUtils.isEmpty covers both null and "", so login_hint is sent only for a real
            // email.
            if (!TextUtils.isEmpty(email)) {
                authUri.appendQueryParameter(AUTHENTICATION_PARAM_KEY_LOGIN_HINT, email)
            }

            webView.loadUrl(authUri.build().toString())
            // The result stays RESULT_OK when the observer finishes on success or error; only
            // onBackPressed and the missing-config branch replace it with RESULT_CANCELED.
            setResult(Activity.RESULT_OK)

            //to observe the changes in the LiveData set within the ViewModel
            viewModel.userInfoLiveDataWrapper.observe(this) { dsMStatusLiveDataResponseWrapper ->
                when (dsMStatusLiveDataResponseWrapper.status) {
                    // Success with null data is only logged, and the listener gets no callback,
                    // yet the activity still finishes.
                    ResourceStatus.SUCCESS -> {
                        if (dsMStatusLiveDataResponseWrapper.data != null) {
                            proxyAuthenticationListener?.onSuccess(dsMStatusLiveDataResponseWrapper.data)
                        } else {
                            DSMLog.e(TAG, "LiveData status success, but error loading data")
                        }
                        finish()
                    }

                    ResourceStatus.ERROR -> {
                        if (dsMStatusLiveDataResponseWrapper.exception != null) {
                            //this is checked here to avoid showing an error screen for the scenario where the user is
                            //logging into an account different from the one specified during sending the envelope
                            if (dsMStatusLiveDataResponseWrapper.exception!!.message.equals("Logged in with different account", ignoreCase = true)) {
                                // LiveData hands its latest value to a new observer, so after
                                // recreation the same error can arrive again; the flag in the view
                                // model stops a second dialog.
                                if (!viewModel.isDialogShown) {
                                    displayDialog()
                                }
                                return@observe
                            }
                            proxyAuthenticationListener?.onError(dsMStatusLiveDataResponseWrapper.exception!!)
                        } else {
                            // An ERROR status without an exception is still reported, using a
                            // generic DSAuthenticationException.
                            proxyAuthenticationListener?.onError(
                                exception = DSAuthenticationException(
                                    "Error loading exception from LiveData"
                                )
                            )
                        }
                        finish()
                    }

                    else -> { }
                }
            }
        } else {
            val exception = DSAuthenticationException("Client ID and Redirect URI cannot be null.")
            DSMLog.e(TAG, "Cannot start login activity without client id and redirect URI", exception)
            proxyAuthenticationListener?.onError(exception)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Turns on the Up arrow, which onOptionsItemSelected routes to onBackPressed.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val result: Boolean = when (menuItem.itemId) {
            android.R.id.home -> {
                // Up is handled like Back, so it also ends with RESULT_CANCELED.
                onBackPressed()
                true
            }

            else -> {
                DSMLog.d(TAG, "Invalid menuItem Id. Should never get here.")
                super.onOptionsItemSelected(menuItem)
            }
        }
        return result
    }

    override fun onFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        Log.d("TEST","215")
    }

    override fun onBackPressed() {
        //set the result to "cancelled" on back press of the login activity
        setResult(Activity.RESULT_CANCELED)
        // super is not called, so the activity always finishes here.
        this@LoginActivity.finish()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (!DSMCore.getInstance().redirectUri.isNullOrEmpty() &&
            url.startsWith(DSMCore.getInstance().redirectUri!!)
        ) {
            val authCode = getAuthCode(url)
            // On this path the method does not return true and falls through to the base-class
            // handling after finish.
            if (authCode.isNullOrEmpty()) {
                DSMLog.e(TAG, "AuthCode is null or empty")
                proxyAuthenticationListener?.onError(
                    exception = DSAuthenticationException(
                        ERROR_AUTHENTICATION_CODE_NULL_EMPTY
                    )
                )
                finish()
            } else {
                //call the API to get the auth token
                viewModel.fetchAuthToken(
                    context = this,
                    authCode = authCode,
                    userAccountId = userAccountId
                )
                // Returning true reports the redirect as handled; the outcome comes back through
                // the LiveData observer set up in onCreate.
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun retrieveProgressBar(): ProgressBar {
        // Throws if onCreate took the missing-config branch, because progressBar is then never
        // assigned.
        return progressBar
    }

    override fun genericConfirmationPositiveAction(tag: String?) {
        // The flag is cleared before the view model's clearCachedDataAndStoreAuthUser is given
        // this activity.
        viewModel.isDialogShown = false
        viewModel.clearCachedDataAndStoreAuthUser(this)
    }

    /**
     * Cancel and back press on the dialog share one path: reset the flag, clear cookies, close
     * cancelled.
     */
    override fun genericConfirmationNegativeAction(tag: String?) = dismissDialogAndClearCookies()

    /**
     * displayDialog sets no neutral button, and this action does nothing.
     */
    override fun genericConfirmationNeutralAction(tag: String?) {}

    override fun genericConfirmationBackPressed(tag: String?) = dismissDialogAndClearCookies()

    private fun dismissDialogAndClearCookies() {
        viewModel.isDialogShown = false
        // Cookies from the session just used are removed before onBackPressed closes the activity
        // with RESULT_CANCELED.
        DSMUtils.clearWebViewCookies()
        onBackPressed()
    }

    private fun getAuthCode(url: String): String? {
        // Read the response parameters from the query, falling back to the fragment.
        var authCodeParams = Uri.parse(url).query
        if (authCodeParams == null) {
            authCodeParams = Uri.parse(url).fragment
        }

        // Parse the response URL parameters
        val params = mutableMapOf<String, String>()
        // A URL with neither query nor fragment leaves the map empty, so the method returns null.
        val keyValuePairs = authCodeParams?.split("&")
        keyValuePairs?.forEach { pair ->
            val keyValue = pair.split("=")
            // Pieces without "=" are skipped, and a repeated key keeps its last value:
            // "code=a&flag&code=b" maps code to "b".
            if (keyValue.size > 1) {
                params[keyValue[0]] = keyValue[1]
            } else {
                DSMLog.d(TAG, "Key or value is null")
            }
        }
        // The caller treats null or "" here as a failed sign-in.
        return params["code"]
    }

    private fun displayDialog() {
        val dialogBundle = Bundle()
        // The specific tag lets the dialog callbacks identify this dialog, though the handlers
        // here do not check it.
        dialogBundle.putString(
            GenericConfirmationDialogFragment.PARAM_SPECIFIC_TAG,
            DIALOG_DELETE_CACHED_DATA_TAG
        )
        dialogBundle.putString(
            GenericConfirmationDialogFragment.PARAM_TITLE,
            getString(R.string.ds_logging_to_different_account)
        )
        dialogBundle.putString(
            GenericConfirmationDialogFragment.PARAM_MESSAGE,
            getString(R.string.ds_switching_to_different_account_message)
        )
        dialogBundle.putString(
            GenericConfirmationDialogFragment.PARAM_POSITIVE_CTA,
            getString(R.string.ds_login)
        )
        dialogBundle.putString(
            GenericConfirmationDialogFragment.PARAM_NEGATIVE_CTA,
            getString(android.R.string.cancel)
        )

        val dialog = GenericConfirmationDialogFragment.newInstance(dialogBundle)
        dialog.show(supportFragmentManager)

        // Set after show; genericConfirmationPositiveAction and dismissDialogAndClearCookies set
        // it back to false.
        viewModel.isDialogShown = true
    }

}
