package com.dalvoza.androidsdk.util

import android.content.Context
import com.dalvoza.androidsdk.DSEnvironment
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.core.network.model.DSMNetworkConfig
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.delegates.DSAuthenticationDelegate
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import kotlin.jvm.JvmStatic

@Generated
class CommonUtils {
    @Generated
    companion object {
        private const val TAG = "CommonUtils"

        private const val SAMPLE_APP_PACKAGE_NAME = "com.dalvoza.sampleapp"
        private const val SAMPLE_APP_JAVA_PACKAGE_NAME = "com.dalvoza.javasampleapp"
        private const val DOCUSIGN_APP_PACKAGE_NAME = "com.dalvoza.ink"
        private const val SAMPLE_APP_XAMARIN_PACKAGE_NAME = "com.dalvoza.tests"

        @JvmStatic
        @Throws(DSMException::class, DSException::class)
        fun initDocuSign(
            context: Context,
            integratorKey: String,
            oauthClientId: String? = null,
            redirectUri: String? = null,
            mode: DSMode = DSMode.DEBUG,
            environment: DSEnvironment
        ) {
            if (!isSampleApp(context)) return

            DocuSign.docusignInit(context, integratorKey, oauthClientId, redirectUri, mode).environment = environment
            DocuSign.getInstance().allowScreenCapture(true)
        }

        @JvmStatic
        @Throws(
            DSMCoreException::class,
            DocuSignNotInitializedException::class,
            KeyManagementException::class,
            NoSuchAlgorithmException::class
        )
        fun serviceAccountLogin(
            context: Context,
            authenticationDelegate: DSAuthenticationDelegate,
            username: String,
            password: String,
            host: String,
            userAccountId: String? = null,
            expiresIn: Int?,
            clearCacheData: Boolean,
            authenticationListener: DSAuthenticationListener
        ) {
            // This method is only allowed on sample apps
            if (!isSampleApp(context)) return

            DocuSign.getInstance().clearCachedData = clearCacheData
            authenticationDelegate.login(
                username, password, host, expiresIn, DocuSign.getInstance().applicationContext,
                object : DSAuthenticationListener {
                    override fun onSuccess(user: DSUser) {
                        authenticationListener.onSuccess(user)
                    }

                    override fun onError(exception: DSAuthenticationException) {
                        authenticationListener.onError(exception)
                    }
                }, userAccountId = userAccountId
            )
        }

        @JvmStatic
        @Throws(DocuSignNotInitializedException::class)
        fun openDocumentPreview(context: Context, fileUri: String) {
            if (!isSampleApp(context)) return

            DocuSign.getInstance().offlineSigningDelegate.launchDocumentPreview(context, fileUri)
        }

        /**
         * API to set environment to stage for sample apps
         */
        @JvmStatic
        @Throws(DSMCoreException::class)
        fun setStageEnvironment(context: Context) {
            if (!isSampleApp(context)) return

            val baseUrl: String = DSMUtils.appendRestApiPathToBaseUrl(
                DSMUtils.getBaseUrlFromLegacyBaseUrl("https://stage.docusign.net/")
            )
            val config = DSMNetworkConfig(
                " https://account-s.dalvoza.com/",
                baseUrl
            )
            DSMCore.getInstance().networkConfig = config
        }

        @JvmStatic
        fun enableAnchorStringsInSync(context: Context, enable: Boolean) {
            if (!isSampleApp(context)) return

            DSISharedPreferences(context).enableAnchorStringsDuringSync(enable)
        }

        /**
         * This method is responsible for determining whether this public method is
         * allowed for this application
         *
         * @return true when the app package is one of the allowed packages, false otherwise
         */
        private fun isSampleApp(context: Context): Boolean {
            val appPackageName = context.packageName
            when (appPackageName) {
                SAMPLE_APP_PACKAGE_NAME, SAMPLE_APP_JAVA_PACKAGE_NAME, DOCUSIGN_APP_PACKAGE_NAME, SAMPLE_APP_XAMARIN_PACKAGE_NAME -> return true
            }
            DSMLog.e(TAG, "Api is not supported")
            return false
        }
    }
}
