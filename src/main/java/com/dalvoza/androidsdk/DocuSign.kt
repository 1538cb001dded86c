package com.dalvoza.androidsdk

import android.content.Context

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.db.DocuSignBaseDb
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.network.model.DSMNetworkConfig
import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryEnvironment
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryConfig
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMMode
import com.dalvoza.androidsdk.core.util.DSMNetworkUtils
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.delegates.DSAppearanceDelegate
import com.dalvoza.androidsdk.delegates.DSAuthenticationDelegate
import com.dalvoza.androidsdk.delegates.DSCustomSettingsDelegate
import com.dalvoza.androidsdk.delegates.DSESignApiDelegate
import com.dalvoza.androidsdk.delegates.DSEnvelopeDelegate
import com.dalvoza.androidsdk.delegates.DSSigningDelegate
import com.dalvoza.androidsdk.delegates.DSTemplateDelegate
import com.dalvoza.androidsdk.delegates.OfflineSigningDelegate
import com.dalvoza.androidsdk.delegates.TelemetryDelegate
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.exceptions.DSException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import com.dalvoza.androidsdk.ui.DSMUI
import com.dalvoza.androidsdk.util.DSMode

import io.reactivex.plugins.RxJavaPlugins

import kotlin.jvm.JvmStatic

/**
 * Core entry point of the DocuSign SDK. Must be instantiated in your Application's onCreate.
 * Call [DocuSign.init] using your application context, integrator key, DSMMode,
 * client secret and redirectUri for initialization.
 *
 * @property integratorKey The key associated with your Client_Id.
 *
 * @property redirectUri The uri the user will be redirected upon authenticating if successful
 *
 * @property clientSecret The key associated with your clientSecret.
 *
 * @property mode The mode for the application (such as whether to log or not)
 */
class DocuSign private constructor() {

    private var _applicationContext: Context? = null
    private var _telemetryDelegate: TelemetryDelegate? = null
    private var _authenticationDelegate: DSAuthenticationDelegate? = null
    private var _appearanceDelegate: DSAppearanceDelegate? = null
    private var _customSettingsDelegate: DSCustomSettingsDelegate? = null
    private var _templateDelegate: DSTemplateDelegate? = null
    private var _signingDelegate: DSSigningDelegate? = null
    private var _envelopeDelegate: DSEnvelopeDelegate? = null
    private var _eSignApiDelegate: DSESignApiDelegate? = null
    private var _offlineSigningDelegate: OfflineSigningDelegate? = null

    /**
     * The API key associated with your application
     */
    var integratorKey: String? = null
        private set
    var oauthClientId:String? = null
        private set

    /**
     * The client secret key
     */
    var clientSecret: String? = null
        private set

    /**
     * The uri the user will be redirected upon authenticating if successful
     */
    var redirectUri: String? = null
        private set

    /**
     * The DocuSign environment
     */
    var environment: DSEnvironment = DSEnvironment.DEMO_ENVIRONMENT
        set(env) {
            val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
            field = env
            DSMCore.getInstance().networkConfig.accountServerBaseUrl = field.accountServerBaseUrl
            try {
                DSMCore.getInstance().networkConfig.restBaseUrl =
                    AuthUtils.getAuthUser().restBaseUrl
            } catch (e: Exception) {
                // ignored: the rest base url is only updated when an auth user is available
            }
            DSMCore.getInstance().telemetryConfig.environment =
                DSMTelemetryEnvironment.valueOf(field.name)

            DSMCore.getInstance().telemetryDelegate?.environment = (
                DSMTelemetryEnvironment.valueOf(field.name)
            )

            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        }

    /**
     * The DSMMode of the application
     */
    var mode: DSMode = DSMode.DEBUG

    /**
     * Flag whether cached data should be cleared
     */
    var clearCachedData: Boolean = false


    /**
     * Getter for defaultTelemetryConfig
     */
    private fun getDefaultTelemetryConfig(): DSMTelemetryConfig {
        val instrumentationKey = DSMUtils.decode(
            "=MzM30iN2QTLlNjNtQzM20yM2YTLwYDNtUzM30CZzgTL0MjNtI2My0CNzUTLwMTNtUmMz0SOzgTL3YTMtYzM00CMzgTLmJjMtQ2M00CN2ITLzMTNtEzM10iYyYTLmNzNtQjN30CZ2gTLzMTNtYmMy0SNzcTL5MDOtIzMy0yNzUTL5MDOtQjN10iMzYTLwYzM"
        )
        return DSMTelemetryConfig(instrumentationKey, DSMTelemetryEnvironment.valueOf(environment.name))
    }

    /**
     * Getter for defaultNetworkConfig
     */
    private fun getDefaultNetworkConfig(): DSMNetworkConfig {
        return DSMNetworkConfig(
            environment.accountServerBaseUrl,
            DSMUtils.appendRestApiPathToBaseUrl(
                DSMUtils.getBaseUrlFromLegacyBaseUrl(
                    DSEnvironment.getDefaultRestEnvironment()
                )
            )
        )
    }

    /**
     * Initialization of the SDK components
     *
     * @param context The application context
     *
     * @return void
     */
    @Generated
    private fun initSDKComponents(context: Context) {
        try {
            DSMCore.init(
                context,
                integratorKey,
                getDefaultTelemetryConfig(),
                getDefaultNetworkConfig(),
                redirectUri,
                clientSecret,
                oauthClientId
            )
            DSMDomain.init(context)
            DSMUI.init(context)

            DSMCore.getInstance().docuSignBaseDb =
                DSMDomain.getInstance().docusignDb as DocuSignBaseDb

            initTelemetry(context)

            _telemetryDelegate?.let {
                DSMCore.getInstance().telemetryDelegate = it
            }

            offlineSigningDelegate.initPDFTron(
                context,
                integratorKey,
                getDefaultTelemetryConfig(),
                getDefaultNetworkConfig()
            )

            val networkWithAvailability =
                DSMNetworkUtils.getInstance().getNetworkAndAvailability()
            val padSignalLevel = DSMNetworkUtils.getInstance().getSignalLevel(context, networkWithAvailability).toString()

        } catch (e: DSMCoreException) {
            DSMLog.e("Cannot initialize DSCore")
            throw DSException(null, INIT_ERROR)
        } catch (e: DSException) {
            DSMLog.e("Cannot initialize DB")
            throw DSException(null, INIT_ERROR)
        }
    }

    // Initializes telemetry.
    private fun initTelemetry(context: Context) {
        telemetryDelegate.init(
            context,
            getDefaultTelemetryConfig().instrumentationKey,
            getDefaultTelemetryConfig().environment
        )
    }

    companion object {
        /**
         * A DocuSign instance to be used for static context references
         */
        @Volatile
        private var instance: DocuSign? = null

        @JvmStatic
        fun getInstance(): DocuSign {
            return instance ?: throw DocuSignNotInitializedException(INIT_ERROR)
        }

        const val INIT_ERROR =
            "tried to get DocuSign instance without calling init(). " +
                    "Please call the DocuSign.init() method first."

        // Logcat tag
        private const val TAG = "DocuSign"

        /**
         *
         * Initialize the SDK. Must be called before creating any DocuSign Delegates
         * ie [DSEnvelopeDelegate] or [DSAuthenticationDelegate] in the Application's onCreate.
         *
         * @param context The application context
         * @param integratorKey the API key for this application (sometimes referred to as Client_Id in DocuSign's API documentation)
         * @param mode Optional DSMode for the entire application
         */
        @JvmStatic
        fun init(
            context: Context,
            integratorKey: String?,
            mode: DSMode = DSMode.DEBUG
        ): DocuSign {
            return init(context, integratorKey, null, null, mode)
        }

        @Throws(DSMCoreException::class)
        @JvmStatic
        fun init(
            context: Context,
            integratorKey: String?,
            clientSecret: String? = null,
            redirectUri: String? = null,
            mode: DSMode = DSMode.DEBUG
        ):DocuSign {
            return synchronized(this) {
                    DocuSign().also {
                        instance = it
                        it.integratorKey = integratorKey
                        it.oauthClientId = integratorKey
                        it.clientSecret = clientSecret
                        it.redirectUri = redirectUri
                        it.applicationContext = context
                        it.mode = mode
                        it.initSDKComponents(context)
                        DSMLog.setMode(DSMMode.valueOf(mode.name))
                        RxJavaPlugins.setErrorHandler { e ->
                            e.message?.let { DSMLog.d(TAG, it) }
                            return@setErrorHandler
                        }
                    }
            }
        }

        @Throws(DSMCoreException::class)
        @JvmStatic
        internal fun docusignInit(
            context: Context,
            integratorKey: String,
            oauthClientId:String? = null,
            redirectUri: String? = null,
            mode: DSMode = DSMode.DEBUG
        ):DocuSign {
            return synchronized(this) {
                DocuSign().also {
                    instance = it
                    it.integratorKey = integratorKey
                    it.oauthClientId = oauthClientId
                    it.redirectUri = redirectUri
                    it.applicationContext = context
                    it.mode = mode
                    it.initSDKComponents(context)
                    DSMLog.setMode(DSMMode.valueOf(mode.name))
                    RxJavaPlugins.setErrorHandler { e ->
                        e.message?.let { DSMLog.d(TAG, it) }
                        return@setErrorHandler
                    }
                }
            }
        }

    }

    // Use carefully and refrain informing the consumers of the api
    internal var applicationContext: Context
        get() {
            return _applicationContext!!
        }
        set(value) {
            _applicationContext =  value
        }


    internal val telemetryDelegate: TelemetryDelegate
        get() {
            checkIfInstantiated()
            return _telemetryDelegate ?: TelemetryDelegate().also { _telemetryDelegate = it }
        }

    /**
     * Provides authentication/authorization services
     *
     * @return The authentication delegate
     */
    val authenticationDelegate: DSAuthenticationDelegate
        get() {
            checkIfInstantiated()
            return _authenticationDelegate
                ?: DSAuthenticationDelegate().also { _authenticationDelegate = it }
        }

    /**
     * Appearance methods for Embedded Signing UI
     *
     * @return The Appearance delegate
     */
    val appearanceDelegate: DSAppearanceDelegate
        get() {
            checkIfInstantiated()
            return _appearanceDelegate ?: DSAppearanceDelegate().also {
                _appearanceDelegate = it
            }
        }

    /**
     * Methods to set custom settings - Events, Metadata and Routing order
     * for the envelope to be created
     *
     * @return The Custom Settings delegate
     */
    val customSettingsDelegate: DSCustomSettingsDelegate
        get() {
            checkIfInstantiated()
            return _customSettingsDelegate ?: DSCustomSettingsDelegate().also {
                _customSettingsDelegate = it
            }
        }

    /**
     * Helps creating the template workflows
     *
     * @return The Template delegate
     */
    @get:Generated
    val templateDelegate: DSTemplateDelegate
        get() {
            checkIfInstantiated()
            return _templateDelegate ?: DSTemplateDelegate().also {
                _templateDelegate = it
            }
        }

    /**
     * Helps creating signing workflows
     *
     * @return The Signing delegate
     */
    @get:Generated
    val signingDelegate: DSSigningDelegate
        get() {
            checkIfInstantiated()
            return _signingDelegate ?: DSSigningDelegate().also {
                _signingDelegate = it
            }
        }

    /**
     * Helps getting envelope information
     *
     * @return The Envelope delegate
     */
    val envelopeDelegate: DSEnvelopeDelegate
        get() {
            checkIfInstantiated()
            return _envelopeDelegate ?: DSEnvelopeDelegate().also {
                _envelopeDelegate = it
            }
        }

    /**
     * Provides support for direct ESignAPI calls
     *
     * @return The ESignAPI delegate
     */
    val eSignApiDelegate: DSESignApiDelegate
        get() {
            checkIfInstantiated()
            return _eSignApiDelegate ?: DSESignApiDelegate().also {
                _eSignApiDelegate = it
            }
        }

    /**
     * Provides support for offline signing ie PDFTron
     *
     * @return the offline signing delegate
     */
    internal val offlineSigningDelegate: OfflineSigningDelegate
        get() {
            checkIfInstantiated()
            return _offlineSigningDelegate ?: OfflineSigningDelegate().also {
                _offlineSigningDelegate = it
            }
        }

    /**
     * clear the authentication, template, envelope, signing and eSignApi delegates from cache
     *
     * @return void
     */
    fun clearDelegates() {
        _authenticationDelegate = null
        _templateDelegate = null
        _envelopeDelegate = null
        _signingDelegate = null
        _eSignApiDelegate = null
    }

    /**
     * A flag to enable or disable the sending of telemetry. By default this is enabled.
     *
     * @param on boolean to enable (true) or disable (false)
     */
    fun enableTelemetry(on: Boolean) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        DSMCore.getInstance().telemetryDelegate?.enableTelemetry(on)

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

    }

    /**
     * Getter for checking if telemetry is enabled.
     *
     * @return boolean value to indicate if telemetry is enabled (true) or disabled (false)
     */
    fun isTelemetryEnabled(): Boolean {
        return DSMCore.getInstance().telemetryDelegate?.isTelemetryEnabled ?: true
    }

    /**
     * Getter for the SDK version
     *
     * @return String value to indicate the SDK Version
     */
    fun getSDKVersion(): String {
        return DSMUtils.getSDKVersion()
    }

    /**
     * Getter for the app instance ID
     *
     * @return String value to indicate the app instance id
     */
    fun getAppInstanceId(): String {
        return DSMUtils.getAppInstanceId()
    }

    /**
     * Sets whether screen capture is allowed.
     *
     * @param allow boolean to allow (true) or disallow (false) screen capture
     */
    fun allowScreenCapture(allow: Boolean) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        DSISharedPreferences(applicationContext).allowScreenCapture = allow

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

    }

    fun isScreenCaptureAllowed() : Boolean{
        return DSISharedPreferences(applicationContext).allowScreenCapture
    }

    /**
     * Check if instantiated
     */
    @Generated
    @Throws(DocuSignNotInitializedException::class)
    private fun checkIfInstantiated() {
        if (instance == null) throw DocuSignNotInitializedException(INIT_ERROR)
    }

}
