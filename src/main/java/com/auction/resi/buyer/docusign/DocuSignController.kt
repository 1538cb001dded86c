/*
 * Drives a template-based signing session for a React Native screen. init stores the environment
 * flag, integration key and template id, and startFlow must come after it, since it reads those
 * fields and the stored React context. startFlow builds the SDK instance, its settings and the
 * envelope defaults from the recipients and tab values sent from JavaScript, then either opens the
 * template directly or logs in first. Login, logout and template callbacks all report back through
 * one emitter that sends a DocuSignEvent map holding only the flags that were passed. The fields
 * are shared mutable state, so each startFlow overwrites the previous session's recipients,
 * template map and delegates.
 */
package com.auction.resi.buyer.docusign

import android.content.Context
import android.util.Log
import com.dalvoza.androidsdk.DSEnvironment
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.delegates.DSAuthenticationDelegate
import com.dalvoza.androidsdk.delegates.DSCustomSettingsDelegate
import com.dalvoza.androidsdk.delegates.DSTemplateDelegate
import com.dalvoza.androidsdk.dsmodels.DSCustomSettings
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaultsUniqueRecipientSelectorType
import com.dalvoza.androidsdk.dsmodels.DSRecipientDefault
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.listeners.DSLogoutListener
import com.dalvoza.androidsdk.listeners.DSOnlineUseTemplateListener
import com.dalvoza.androidsdk.util.DSMode
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * A singleton, so every field below lives for the whole process and is shared by all callers;
 * reading a lateinit field before init or startFlow has set it throws
 * UninitializedPropertyAccessException.
 */
object DocuSignController {
    // Android Logs
    internal const val DOCUSIGN_TAG = "DOCUSIGN_INFO"

    // Emit to RN keys and constants
    private const val EVENT_DOCUSIGN = "DocuSignEvent"
    /**
     * A key appears in an event only when its flag was passed to buildWritableMapAndEmitEvent, so
     * a missing key means the flag was not passed, not that it was false.
     */
    private const val KEY_IS_ERRORED = "isErrored"
    private const val KEY_IS_CANCELLED = "isCancelled"
    private const val KEY_IS_COMPLETED = "isCompleted"
    private const val KEY_IS_HIDE_LOADING = "isHideLoading"
    private const val KEY_IS_REFRESH_TOKEN = "isRefreshToken"

    // Startup Init constants
    private const val KEY_IS_ENV_SETTING_PROD = "isEnvSettingProd"
    /**
     * A null string in the init map becomes an empty string, and that value goes to the SDK
     * unchanged.
     */
    private const val KEY_INTEGRATION_KEY = "integrationKey"
    private const val KEY_TEMPLATE_ID = "templateId"

    // Start template use keys
    private const val KEY_TEMPLATE = "template"
    /**
     * The template entry is a map whose entries become tab defaults, and recipients is an array of
     * maps read by getTemplateRecipientData.
     */
    private const val KEY_RECIPIENTS = "recipients"
    private const val KEY_ACCESS_TOKEN = "accessToken"
    /**
     * The expiresIn value reaches the login call as refreshTokenExpiryTime and is reused unchanged
     * if login is retried.
     */
    private const val KEY_EXPIRES_IN = "expiresIn"
    /**
     * These keys are read from each recipient map, not from the top-level startFlow map.
     */
    private const val KEY_RECIPIENT_SELECTOR_TYPE = "recipientSelectorType"
    private const val KEY_RECIPIENT_ROLE_NAME = "recipientRoleName"
    private const val KEY_RECIPIENT_NAME = "recipientName"
    private const val KEY_RECIPIENT_EMAIL = "recipientEmail"
    private const val KEY_IN_PERSON_SIGNER_NAME = "inPersonSignerName"
    private const val KEY_IN_PERSON_SIGNER_EMAIL = "inPersonSignerEmail"
    private const val KEY_RECIPIENT_ID = "recipientId"

    // DocuSignSDK variables
    private lateinit var context: ReactApplicationContext
    private lateinit var docuSignAuthDelegate: DSAuthenticationDelegate
    private lateinit var templateDelegate: DSTemplateDelegate
    private lateinit var docuSignInstance: DocuSign
    private lateinit var envelopeDefaults: DSEnvelopeDefaults
    private var isEnvSettingProd: Boolean = false
    private lateinit var integrationKey: String
    private lateinit var templateId: String
    private lateinit var recipientsArray: ReadableArray
    private lateinit var templateMap: ReadableMap
    /**
     * isSecondLogin tells the next successful logout to run login again, hasRetriedLogin limits
     * that to one retry per startFlow, and retryThenUseTemplate carries the first login's
     * thenUseTemplate across the logout.
     */
    private var isSecondLogin: Boolean = false
    private var hasRetriedLogin: Boolean = false
    private var retryThenUseTemplate: Boolean = false

    /**
     * getBoolean needs isEnvSettingProd to be present in the map; the context stored here is used
     * later both for currentActivity and for emitting events.
     */
    fun init(reactContext: ReactApplicationContext, initProps: ReadableMap) {
        context = reactContext
        isEnvSettingProd = initProps.getBoolean(KEY_IS_ENV_SETTING_PROD)
        integrationKey = initProps.getString(KEY_INTEGRATION_KEY) ?: ""
        templateId = initProps.getString(KEY_TEMPLATE_ID) ?: ""
    }

    /**
     * The !! makes a missing template or recipients entry throw NullPointerException before any
     * SDK setup runs.
     */
    fun startFlow(templateProps: ReadableMap) {
        templateMap = templateProps.getMap(KEY_TEMPLATE)!!
        recipientsArray = templateProps.getArray(KEY_RECIPIENTS)!!
        val accessToken = templateProps.getString(KEY_ACCESS_TOKEN) ?: ""
        val expiresIn = templateProps.getInt(KEY_EXPIRES_IN)
        // Reset here so each new flow gets exactly one retry after a cache-clearing login error.
        hasRetriedLogin = false

        // Initialize SDK
        docuSignInstance = DocuSign.init(
            context.currentActivity as Context,
            integrationKey, if (isEnvSettingProd) DSMode.PRODUCTION else DSMode.DEBUG
        )


        // Set SDK environment
        docuSignInstance.environment = (if (isEnvSettingProd) DSEnvironment.PRODUCTION_ENVIRONMENT else DSEnvironment.DEMO_ENVIRONMENT)

        // Allow File Access settings
        val customSettingsDelegate: DSCustomSettingsDelegate = docuSignInstance.customSettingsDelegate
        // Every step casts currentActivity to Context, so the flow must start while an activity is
        // attached; a null activity makes the cast throw.
        customSettingsDelegate.enableFileAccess(context.currentActivity as Context, true)
        customSettingsDelegate.enableThirdPartyContentAccess(context.currentActivity as Context, true)

        // Passing false to setDisplayTemplateRecipientsScreen turns that screen off; recipients
        // are supplied through envelopeDefaults instead.
        customSettingsDelegate.customSettings = (
            DSCustomSettings.Builder().setDisplayTemplateRecipientsScreen(context.currentActivity as Context, false).build()
        )

        // Both delegates are stored in fields because later callbacks use them; logout reads
        // authenticationDelegate from the instance again rather than using the stored field.
        templateDelegate = docuSignInstance.templateDelegate
        docuSignAuthDelegate = docuSignInstance.authenticationDelegate


        // For filling the envelope field data
        val templateRecipientData = getTemplateRecipientData()

        // Tab defaults come straight from the template map via toHashMap, so each key and value
        // sent from JavaScript is passed on as a tab default.
        envelopeDefaults = DSEnvelopeDefaults(
            recipientDefaults = templateRecipientData,
            tabValueDefaults = templateMap.toHashMap()
        )

        // An active session skips login; otherwise login runs with thenUseTemplate true, so the
        // template opens only after authentication succeeds.
        if (docuSignAuthDelegate.isSessionActive(context.currentActivity as Context)) {
            useTemplate(context.currentActivity as Context)
        } else {
            loginWithAccessToken(context.currentActivity as Context, accessToken, expiresIn, true)
        }
    }


    /**
     * Login with given access token
     */
    private fun loginWithAccessToken(
        context: Context,
        token: String,
        refreshTokenExpiryTime: Int,
        thenUseTemplate: Boolean = false
    ) {
        // Only DocuSignNotInitializedException thrown while starting the login is caught here;
        // errors that happen later arrive through onError.
        try {
            // Login
            docuSignAuthDelegate.login(token,
                null, refreshTokenExpiryTime, context = context,
                object : DSAuthenticationListener {
                    // Without thenUseTemplate, a successful login only tells JavaScript to hide
                    // its loading state.
                    override fun onSuccess(user: DSUser) {
                        if (thenUseTemplate) {
                            useTemplate(context)
                        } else {
                            buildWritableMapAndEmitEvent(isHideLoading = true)
                        }
                    }

                    override fun onError(exception: DSAuthenticationException) {
                        // An empty or null message is replaced by fixed text, so the contains
                        // checks below always receive a non-null string.
                        val exceptionMsg = ("${(if (exception.message.isNullOrEmpty()) "Authentication Exception" else exception.message!!)}")
                        Log.e(DOCUSIGN_TAG, ("onError $exceptionMsg"))
                        // Example: the first login fails with a message containing
                        // setClearCachedData while hasRetriedLogin is false, so the flags are set
                        // and logout runs; its onSuccess logs in again, and a second such error
                        // skips this branch and falls to the later ones.
                        if (exceptionMsg.contains("setClearCachedData") && !hasRetriedLogin) {
                            hasRetriedLogin = true
                            retryThenUseTemplate = thenUseTemplate
                            isSecondLogin = true
                            logout(
                                context = context,
                                token,
                                refreshTokenExpiryTime
                            )
                        } else if (exceptionMsg.contains("Unable to authenticate using provided access token")) {
                            // This message is treated as a rejected token: JavaScript is asked for
                            // a refresh, and isHideLoading is not sent with it.
                            buildWritableMapAndEmitEvent(isRefreshToken = true)
                        } else {
                            // Any other login error is reported as a failure with loading hidden.
                            buildWritableMapAndEmitEvent(isErrored = true, isHideLoading = true)
                        }
                    }
                })
        } catch (e: DocuSignNotInitializedException) {
            // Same fallback-message pattern as in onError, so a message-less exception still logs
            // readable text.
            val exceptionMsg = ("${(if (e.message.isNullOrEmpty()) "Not Initialized Exception" else e.message!!)}")
            Log.e(DOCUSIGN_TAG, ("catch exception: $exceptionMsg"))
            buildWritableMapAndEmitEvent(isErrored = true, isHideLoading = true)
        }
    }

    /**
     * Logout
     */
    internal fun logout(context: Context, token: String, refreshTokenExpiryTime: Int) {
        try {
            // The true argument is passed straight to the SDK's logout call, and the listener
            // decides whether a second login follows.
            docuSignInstance.authenticationDelegate.logout(context, true, object : DSLogoutListener {
                override fun onSuccess() {
                    // The flag is cleared before retrying; a second setClearCachedData error on
                    // the retry is reported as a failure by the login.
                    if (isSecondLogin) {
                        isSecondLogin = false
                        // The retry keeps the original thenUseTemplate, so the template opens
                        // after it succeeds when the first login was meant to open it.
                        loginWithAccessToken(context, token, refreshTokenExpiryTime, retryThenUseTemplate)
                    } else {
                        // When no retry is pending, a successful logout is still reported to
                        // JavaScript as an error with loading hidden.
                        buildWritableMapAndEmitEvent(isErrored = true, isHideLoading = true)
                    }
                }

                // A failed logout ends the retry: the second login never runs and JavaScript
                // receives an error.
                override fun onError(exception: DSAuthenticationException) {
                    val exceptionMsg = ("${(if (exception.message.isNullOrEmpty()) "Logout Exception" else exception.message!!)}")
                    Log.e(DOCUSIGN_TAG, exceptionMsg)
                    buildWritableMapAndEmitEvent(isErrored = true, isHideLoading = true)
                }
            })
        } catch (e: DocuSignNotInitializedException) {
            val exceptionMsg = ("${(if (e.message.isNullOrEmpty()) "Not Initialized Exception" else e.message!!)}")
            Log.e(DOCUSIGN_TAG, exceptionMsg)
            buildWritableMapAndEmitEvent(isErrored = true, isHideLoading = true)
        }
    }

    /**
     * Build the WritableMap and emit event to RN
     */
    private fun buildWritableMapAndEmitEvent(
        isCancelled: Boolean? = null,
        isCompleted: Boolean? = null,
        isErrored: Boolean? = null,
        isHideLoading: Boolean? = null,
        isRefreshToken: Boolean? = null
    ) {
        // Example: isErrored = true and isHideLoading = true produce a map with just those two
        // keys set to true and the other three absent.
        val params = Arguments.createMap()
        isCancelled?.let { params.putBoolean(KEY_IS_CANCELLED, it) }
        isCompleted?.let { params.putBoolean(KEY_IS_COMPLETED, it) }
        isErrored?.let { params.putBoolean(KEY_IS_ERRORED, it) }
        isHideLoading?.let { params.putBoolean(KEY_IS_HIDE_LOADING, it) }
        isRefreshToken?.let { params.putBoolean(KEY_IS_REFRESH_TOKEN, it) }
        // Sent through the RCTDeviceEventEmitter JS module, so JavaScript listens for
        // DocuSignEvent on the device event emitter.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(EVENT_DOCUSIGN, params)
    }

    /**
     * Start the online signing flow with the configured template
     */
    internal fun useTemplate(context: Context) {
        // Reads templateId from init and envelopeDefaults and templateDelegate from startFlow, so
        // it may only run after startFlow has set them.
        templateDelegate.useTemplateOnline(
            context,
            templateId,
            envelopeDefaults,
            object : DSOnlineUseTemplateListener {
                override fun onComplete(envelopeId: String, onlySent: Boolean) {
                    Log.i(DOCUSIGN_TAG, "useTemplate template has been successfully signed")
                    // Completion of the whole envelope and a single recipient's success both emit
                    // only isCompleted, so the event alone cannot tell them apart.
                    buildWritableMapAndEmitEvent(isCompleted = true)
                }

                /**
                 *  Called when the signing ceremony is cancelled.
                 */
                override fun onCancel(envelopeId: String, recipientId: String) {
                    Log.e(DOCUSIGN_TAG, "useTemplate the signing ceremony is cancelled")
                    buildWritableMapAndEmitEvent(isCancelled = true)
                }

                override fun onError(envelopeId: String?, exception: DSTemplateException) {
                    Log.e(DOCUSIGN_TAG, "useTemplate error using the template or during signing")
                    // A message containing expired is treated as a token problem; a null message
                    // makes the check false and takes the generic error branch.
                    if (exception.message?.contains("expired") == true) {
                        buildWritableMapAndEmitEvent(isRefreshToken = true)
                    } else {
                        buildWritableMapAndEmitEvent(isErrored = true, isHideLoading = true)
                    }
                }

                /**
                 * This is a callback for if the unique recipient-specific [envelopeId] failed to sign
                 */
                override fun onRecipientSigningError(
                    envelopeId: String,
                    recipientId: String,
                    exception: DSTemplateException
                ) {
                    Log.e(DOCUSIGN_TAG, "useTemplate error using the template or during Recipient signing")
                    // A single recipient's signing failure is reported the same way as a general
                    // template error.
                    buildWritableMapAndEmitEvent(isErrored = true, isHideLoading = true)
                }

                /**
                 * This is a callback for if the unique recipient-specific [envelopeId] has signed
                 */
                override fun onRecipientSigningSuccess(envelopeId: String, recipientId: String) {
                    Log.i(DOCUSIGN_TAG, "useTemplate Recipient Signing Success")
                    buildWritableMapAndEmitEvent(isCompleted = true)
                }

                override fun onStart(envelopeId: String) {
                    Log.i(DOCUSIGN_TAG, "useTemplate template has started")
                    // Loading is hidden once signing starts, before any completion, cancel or
                    // error event arrives.
                    buildWritableMapAndEmitEvent(isHideLoading = true)
                }
            })
    }

    /**
     * Returns list of recipients in arrayList format - needed to use the template
     */
    private fun getTemplateRecipientData(): ArrayList<DSRecipientDefault> {
        val recipients = ArrayList<DSRecipientDefault>()

        Log.d(DOCUSIGN_TAG, "Recipients Array: ${recipientsArray.toArrayList()}")

        // Recipients are read in array order, and the returned list keeps that order.
        for (item in 0 until recipientsArray.size()) {
            val recipient = recipientsArray.getMap(item)

            // A missing selector defaults to the ROLE_NAME constant's name; a provided string must
            // match an enum constant name exactly, since valueOf throws IllegalArgumentException
            // otherwise, and nothing here or in startFlow catches it.
            val recipientSelectorType = recipient.getString(KEY_RECIPIENT_SELECTOR_TYPE)
                ?: DSEnvelopeDefaultsUniqueRecipientSelectorType.ROLE_NAME.name
            Log.d(DOCUSIGN_TAG, "recipientSelectorType: ${DSEnvelopeDefaultsUniqueRecipientSelectorType.valueOf(recipientSelectorType)}")

            // Email, name and role name fall back to empty strings, while recipientId and both
            // in-person signer fields stay null when they are absent.
            val recipientData = DSRecipientDefault(
                recipientSelectorType = DSEnvelopeDefaultsUniqueRecipientSelectorType.valueOf(recipientSelectorType),
                recipientEmail = recipient.getString(KEY_RECIPIENT_EMAIL) ?: "",
                recipientName = recipient.getString(KEY_RECIPIENT_NAME) ?: "",
                recipientRoleName = recipient.getString(KEY_RECIPIENT_ROLE_NAME) ?: "",
                recipientId = recipient.getString(KEY_RECIPIENT_ID),
                inPersonSignerName = recipient.getString(KEY_IN_PERSON_SIGNER_NAME),
                inPersonSignerEmail = recipient.getString(KEY_IN_PERSON_SIGNER_EMAIL),
            )
            recipients.add(recipientData)

            Log.d(DOCUSIGN_TAG, recipientData.toString())
        }

        return recipients
    }
}
