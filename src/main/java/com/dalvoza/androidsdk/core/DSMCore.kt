package com.dalvoza.androidsdk.core

import android.content.Context
import com.dalvoza.androidsdk.core.db.DocuSignBaseDb
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.network.model.DSMNetworkConfig
import com.dalvoza.androidsdk.core.performance.DSMMonitoringAgent
import com.dalvoza.androidsdk.core.security.DSMSecureStore
import com.dalvoza.androidsdk.core.security.DSMSecureStoreFactory
import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryDelegate
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryConfig
import com.dalvoza.androidsdk.core.util.Generated
import kotlin.jvm.JvmStatic

class DSMCore private constructor() {
    lateinit var telemetryDelegate: DSMTelemetryDelegate
    var accountId: String = ""
    var accountName: String = ""
    private lateinit var applicationContext: Context
    val context: Context
        get() = applicationContext
    var secureStore: DSMSecureStore? = null
    var docuSignBaseDb: DocuSignBaseDb? = null
    lateinit var redirectUri: String
        private set
    lateinit var oauthClientId: String
        private set
    lateinit var clientSecret: String
        private set
    lateinit var integratorKey: String
        private set
    var monitoringAgent: DSMMonitoringAgent? = null
        private set
    lateinit var telemetryConfig: DSMTelemetryConfig
    lateinit var networkConfig: DSMNetworkConfig

    @Generated
    companion object {
        @Volatile
        private var coreInstance: DSMCore? = null
        private const val TAG = "DSMCore"
        private const val INIT_ERROR = "Tried to get DSMCore instance without calling init(). Please call the DSMCore.init() method first."

        @JvmStatic
        fun init(
            context: Context,
            integratorKey: String?,
            telemetryConfig: DSMTelemetryConfig,
            networkConfig: DSMNetworkConfig,
            redirectUri: String?,
            clientSecret: String?,
            oauthClientId: String?
        ): DSMCore {
            synchronized(this) {
                val core = DSMCore()
                coreInstance = core
                core.apply {
                    applicationContext = context
                    this.integratorKey = integratorKey ?: ""
                    this.redirectUri = redirectUri ?: ""
                    this.clientSecret = clientSecret ?: ""
                    this.oauthClientId = oauthClientId ?: ""
                    this.telemetryConfig = telemetryConfig
                    this.networkConfig = networkConfig
                    secureStore = DSMSecureStoreFactory.initialize(context)
                    monitoringAgent = DSMMonitoringAgent()
                }
                return core
            }
        }

        @JvmStatic
        fun setInstance(instance: DSMCore?) {
            coreInstance = instance
        }

        @JvmStatic
        @Throws(DSMCoreException::class)
        fun getInstance(): DSMCore {
            return coreInstance ?: throw DSMCoreException(errorMsg = INIT_ERROR)
        }
    }

    @Throws(DSMCoreException::class)
    private fun checkIfInstantiated() {
        if (coreInstance == null) {
            throw DSMCoreException(errorMsg = INIT_ERROR)
        }
    }
}
