package com.dalvoza.androidsdk.ui.viewmodels

import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.lifecycle.ViewModel

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.models.SigningApiAdoptSignatureTabDetails
import com.dalvoza.androidsdk.domain.models.SigningApiConsumerDisclosure
import com.dalvoza.androidsdk.domain.models.SigningApiDeclineRequest
import com.dalvoza.androidsdk.domain.models.SigningApiFinish
import com.dalvoza.androidsdk.domain.models.SigningApiGeoLocation
import com.dalvoza.androidsdk.dsmodels.DSLanguage
import com.dalvoza.androidsdk.ui.fragments.OnlineSigningFragment
import com.dalvoza.androidsdk.ui.listeners.IBooleanCallback
import com.dalvoza.androidsdk.ui.util.UIUtils

import java.util.Locale

import org.apache.commons.lang3.StringEscapeUtils

/**
 * Holds the WebView and the state flags for an online signing session, and wraps every call into
 * the page's DSSigning JavaScript API.
 */
class OnlineSigningFragmentViewModel : ViewModel() {

    companion object {
        private const val TAG = "OnlineSigningFragmentViewModel"

        // defines if the session ending dialog in the web page is suppressed or not.
        private const val SUPPRESS_SESSION_ENDING_DIALOG = true

        // defines if the signing error dialog in the web page is suppressed or not.
        private const val SUPPRESS_SIGNING_ERROR_DIALOG = true

        // defines if the apply digital certificate dialog in the web page is suppressed or not.
        private const val SUPPRESS_APPLY_DIGITAL_CERT_DIALOG = true

        // defines if the add CC recipients dialog in the web page is suppressed or not.
        private const val SUPPRESS_CC_RECIPIENTS_DIALOG = true

        // defines if the comments feature in the web page is suppressed or not.
        private const val SUPPRESS_COMMENTS = true

        // defines if the advanced payments dialog in the web page is suppressed or not.
        private const val SUPPRESS_ADVANCED_PAYMENTS_DIALOG = true

        // Namespace for DSSigning interface.
        private const val DS_SIGNING = "DSSigning"

        private const val DS_SIGNING_API_VERSION = 1
    }

    // WebView to execute the javascript to do operations on the page loaded in the browser
    var webView: WebView? = null

    /**
     * Whether calls into the signing page's DSSigning API are allowed.
     */
    var isInteractable = false

    // Indicates if there is an error and a dialog has been shown or not.
    var isSigningErrorDialogDisplayed = false

    // Indicates if there is pending operation for fax page .
    var faxPending = false

    var downloadReceiverRegistered = false

    interface SigningValueCallback<T> {
        fun onReceiveValue(value: T?)
    }

    /**
     * Returns the URL of the embedded signing session to open in the webview.
     * @param webViewUrl The url of the embedded signing session.
     */
    @Throws(DSMCoreException::class)
    fun getLocalizedSigningUrl(webViewUrl: String): String {
        val context = DSMCore.getInstance().context
        val sharedPreferences = DSISharedPreferences(context)
        val languageCode = sharedPreferences.languageCode
        // The stored code is used only if it matches a DSLanguage entry; otherwise the device
        // locale's language is used.
        val selectedLanguageFromConstants = DSLanguage.values().filter { it.languageCode == languageCode }.firstOrNull()
        val language = selectedLanguageFromConstants?.languageCode ?: Locale.getDefault().language
        // Case-sensitive and replaces every occurrence of "Member" in the URL.
        var replace = webViewUrl.replace("Member", "signing")

        val localeLang = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // map Chinese locale codes carrying a script suffix to the plain zh_TW or zh_CN form
            when (language) {
                "zh_TW_#Hant" -> "zh_TW"
                "zh_CN_#Hans" -> "zh_CN"
                else -> language
            }
        } else {
            language
        }

        // Parameters start with "&", so the URL must already carry a query. Example: "...?a=b"
        // becomes "...?a=b&platform=android&version=1&locale=en".
        replace += String.format("&platform=android&version=%d&locale=%s", DS_SIGNING_API_VERSION, localeLang)
        return replace
    }

    /**
     * Returns the URL of the embedded captive signing session to open in the webview.
     * @param webViewUrl The url of the embedded signing session.
     */
    @Throws(DSMCoreException::class)
    fun getCaptiveSigningUrl(webViewUrl: String): String {
        val context = DSMCore.getInstance().context
        val sharedPreferences = DSISharedPreferences(context)
        val languageCode = sharedPreferences.languageCode
        val selectedLanguageFromConstants = DSLanguage.values().filter { it.languageCode == languageCode }.firstOrNull()
        val language = selectedLanguageFromConstants?.languageCode ?: Locale.getDefault().language
        var replace = webViewUrl.replace("Member", "signing")

        val localeLang = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // map Chinese locale codes carrying a script suffix to the plain zh_TW or zh_CN form
            when (language) {
                "zh_TW_#Hant" -> "zh_TW"
                "zh_CN_#Hans" -> "zh_CN"
                else -> language
            }
        } else {
            language
        }

        // Unlike the localized URL, this omits platform and adds insession=1.
        replace += String.format("&version=%d&insession=1&locale=%s", DS_SIGNING_API_VERSION, localeLang)
        return replace
    }

    /**
     * Returns the URL of the embedded captive signing session **with** branding included to open in the webview.
     * @param webViewUrl The url of the embedded signing session.
     */
    @Throws(DSMCoreException::class)
    fun getCaptiveSigningUrlWithBranding(webViewUrl: String): String {
        var urlForCaptiveSigningWithBranding = getCaptiveSigningUrl(webViewUrl)
        // The t_dss value is already percent-encoded and is appended as is.
        urlForCaptiveSigningWithBranding += String.format("&t_dss=%s", "%7B%22SIGN_27572_EmbeddedBrandRedirectUrl%22%3Atrue%7D")
        return urlForCaptiveSigningWithBranding
    }

    fun evaluateJavascript(javascript: String, valueCallback: ValueCallback<String>?){
        DSMLog.v(OnlineSigningFragment.TAG, "evaluateJS: $javascript")
        // With no WebView this does nothing, and the callback is never called.
        this.webView?.evaluateJavascript(javascript, valueCallback)
    }

    fun evaluateSigningApiMethod(method: String, valueCallback: ValueCallback<String>?){
        // When the page is not interactable the call is dropped, so the value callback, and any
        // boolean callback built on it, is never invoked.
        if (isInteractable) {
            // Prefixes the namespace, so "exit()" becomes "DSSigning.exit()".
            val javascript = String.format("%s.%s", DS_SIGNING, method)
            evaluateJavascript(javascript, valueCallback)
        }
    }

    fun evaluateBooleanSigningApiMethod(method: String, callback: IBooleanCallback) {
        val valueCallback = ValueCallback<String> { value ->
            if (java.lang.Boolean.parseBoolean(value)) {
                callback.onTrue()
            } else {
                callback.onFalse()
            }
        }
        evaluateSigningApiMethod(method, valueCallback)
    }

    /**
     * Establish connection with DSSigning.
     * This checks if the DSSigning object is available on the page, and if so, it will initialize it by
     * specifying delegate methods in the web page.
     * These delegate functions are implemented in the host web app (Android) and are triggered by the web page when
     * an action occurs in the web page (e.g. The user presses a button in the page).
     */
    fun connectSigningEventInterface() {
        // Checks that the page has defined the object first, since calling init on a missing
        // object would raise a JavaScript error.
        val scriptIsReady = String.format("window.%s != null", DS_SIGNING)
        evaluateJavascript(scriptIsReady, ValueCallback<String> { value ->
            if (java.lang.Boolean.parseBoolean(value)) {
                // sendMessage stringifies object payloads so the native DSSigningApplication
                // bridge always receives a string; each suppress flag is written into the script
                // as a true or false literal.
                val javascript = String.format("%s.init({" +
                        "    sendMessage: function(id, data) {" +
                        "        var filteredData = data instanceof Object ? JSON.stringify(data) : data;" +
                        "        DSSigningApplication.receiveMessage(id, filteredData);" +
                        "    }," +
                        "    suppress:{" +
                        "        addCCRecipientsDialog: $SUPPRESS_CC_RECIPIENTS_DIALOG," +
                        "        advancedPaymentDialog: $SUPPRESS_ADVANCED_PAYMENTS_DIALOG," +
                        "        applyDigitalCertificateDialog: $SUPPRESS_APPLY_DIGITAL_CERT_DIALOG," +
                        "        comments: $SUPPRESS_COMMENTS," +
                        "        sessionAboutToEndDialog: $SUPPRESS_SESSION_ENDING_DIALOG," +
                        "        signingErrorDialog: $SUPPRESS_SIGNING_ERROR_DIALOG" +
                        "    }" +
                        "});", DS_SIGNING)
                evaluateJavascript(javascript, null)
            }
        })
    }

    /**
     * Overrides the print method found in the webview inside the javascript code so it can make calls to native methods using the new interface
     */
    fun connectPrintInterface(webView: WebView) {
        // Replaces the page's print and close functions so both reach the native
        // DSSigningApplicationPrint bridge instead of browser behaviour. This uses the given
        // WebView and is not gated by isInteractable.
        var javascript = "window.print = function() { DSSigningApplicationPrint.receiveMessage('print'); }"
        webView.evaluateJavascript(javascript, null)
        javascript = "self.close = function() { DSSigningApplicationPrint.receiveMessage('close');}"
        webView.evaluateJavascript(javascript, null)
    }

    /**
     *  Verifies if the embedded session is a freeform or not.
     *
     *  This function verifies if one of the following conditions is true:
     *      1. The page contains a element named "ddFreeform"
     *      2. The method isFreeform() returns true.
     * @param freeformCallback The callback that will be notified either if the session supports freeform or not.
     */
    fun isFreeform(freeformCallback: SigningValueCallback<Boolean>) {
        // %1$s reuses one argument, giving "GetE('ddFreeform') != null || (DSSigning.isFreeform &&
        // DSSigning.isFreeform())". The existence check keeps older pages without isFreeform from
        // throwing.
        val functionName = String.format("GetE('ddFreeform') != null || (%1\$s.isFreeform && %1\$s.isFreeform())", DS_SIGNING)

        // This runs without the isInteractable check, and only the exact result "true" counts as
        // freeform.
        evaluateJavascript(functionName) { value -> freeformCallback.onReceiveValue(value.toBoolean()) }
    }

    fun getUiVersion(apiVersionCallback: SigningValueCallback<Int>) {
        val function = "getUiVersion()"
        // evaluateJavascript returns JSON, so a string result arrives quoted, as "\"2\"".
        // Stripping the quotes gives 2; anything still non-numeric makes toInt throw.
        evaluateSigningApiMethod(function) { value -> apiVersionCallback.onReceiveValue(value.replace("\"", "").toInt()) }
    }

     fun setGeoLocation(geoLocation: SigningApiGeoLocation) {
        val geoLocationJson = DSMUtils.getGson().toJson(geoLocation)
        val function = String.format("setGeoLocation(%s)", geoLocationJson)
        evaluateSigningApiMethod(function, null)
    }

     fun declineSigning(reason: String?, withdrawConsent: Boolean) {
        val declineRequest = SigningApiDeclineRequest(reason, withdrawConsent)
        val requestJson = DSMUtils.getGson().toJson(declineRequest)
        val functionName = String.format("decline(%s)", requestJson)
        evaluateSigningApiMethod(functionName, null)
    }

     fun applyFormFields(apply: Boolean) {
        val javascript = String.format("applyFormFields(%s)", apply.toString())
        evaluateSigningApiMethod(javascript, null)
    }

     fun adoptSignature(signatureImageId: String) {
        val content = String.format("adoptSignature({ signatureGuid: '%s' })", signatureImageId)
        evaluateSigningApiMethod(content, null)
    }

     fun adoptInitials(initialsImageId: String) {
        val content = String.format("adoptSignature({ initialsGuid: '%s' })", initialsImageId)
        evaluateSigningApiMethod(content, null)
    }

     fun adoptSignatureOrInitials(base64Image: String, isSignatureDrawn: Boolean) {
        // Tells the page whether the image was drawn in the app or came from an external app.
        val method = if (isSignatureDrawn) "draw" else "upload-external-app"
        val content = String.format("adoptSignature({ imageData: '%s', method: '%s' })", base64Image, method)
        evaluateSigningApiMethod(content, null)
    }

     fun cancelAdoptSignatureOrInitials() {
        evaluateSigningApiMethod("adoptSignature()", null)
    }

     fun acceptConsumerDisclosure() {
        evaluateSigningApiMethod("setConsumerDisclosureAccepted(true)", null)
    }

     fun getConsumerDisclosure(disclosureCallback: OnlineSigningFragmentViewModel.SigningValueCallback<SigningApiConsumerDisclosure?>) {
        evaluateSigningApiMethod("getConsumerDisclosure()") { value ->
            val consumerDisclosure = UIUtils.parseJsonResponse(
                value,
                SigningApiConsumerDisclosure::class.java
            )
            disclosureCallback.onReceiveValue(consumerDisclosure)
        }
    }

     fun getCurrentSignatureTabDetails(signatureTabCallback: OnlineSigningFragmentViewModel.SigningValueCallback<SigningApiAdoptSignatureTabDetails?>) {
        evaluateSigningApiMethod("getAdoptSignatureTabDetails()") { value ->
            val tabDetails = UIUtils.parseJsonResponse(
                value,
                SigningApiAdoptSignatureTabDetails::class.java
            )
            signatureTabCallback.onReceiveValue(tabDetails)
        }
    }

    /**
     * Keeps the embedded session alive when open.
     */
     fun keepSessionAlive() {
        evaluateSigningApiMethod("continueSigning()", null)
    }

     fun setInPersonSignerEmail(inPersonSignerEmail: String?) {
        // Escaping keeps quotes and backslashes in the email from ending the single-quoted
        // JavaScript string. A null email reaches the page as the text 'null'.
        val content = String.format("setInPersonSignerEmail('%s')",
            StringEscapeUtils.escapeEcmaScript(inPersonSignerEmail)
        )
        evaluateSigningApiMethod(content, null)
    }

     fun cancelSigning() {
        evaluateSigningApiMethod("exit()", null)
    }

     fun getPageCount(pageCountCallback: OnlineSigningFragmentViewModel.SigningValueCallback<Int>) {
        // A null result, or the page returning null, counts as zero pages. Any other non-integer
        // makes toInt throw.
        evaluateSigningApiMethod("getPageCount()") { value ->
            if (value == null || value.equals(
                    "null",
                    ignoreCase = true
                )
            ) pageCountCallback.onReceiveValue(0) else pageCountCallback.onReceiveValue(
                value.toInt()
            )
        }
    }

     fun autoNavigate() {
        evaluateSigningApiMethod("autoNavigate()", null)
    }

     fun finishSigning(finishedCallback: OnlineSigningFragmentViewModel.SigningValueCallback<Boolean>) {
        evaluateSigningApiMethod("finish()") { value ->
            val finish = UIUtils.parseJsonResponse(value, SigningApiFinish::class.java)
            // Reports finished only when the response parses and its finished flag is set, so a
            // parse failure reads as not finished.
            finishedCallback.onReceiveValue(finish != null && finish.finished)
        }
    }

     /**
      * Returns the stored visibility of the decline option as it is.
      */
     fun hideDeclineMenuOption(): Boolean {
        val context = DSMCore.getInstance().context
        val sharedPreferences = DSISharedPreferences(context)
        return sharedPreferences.isDeclineToSignOnlineSigningOptionVisible()
    }

}
