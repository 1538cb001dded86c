package com.dalvoza.androidsdk.core.network

import android.os.Build
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.security.SSLTrustManager
import com.dalvoza.androidsdk.core.security.TLSSocketFactory
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.esign.client.ApiClient
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Swagger client service.
 */
@Generated
abstract class DSMSwaggerClientService : DSMBaseService() {
    
    companion object
    {
        const val KEY_AUTHORIZATION_SWAGGER = "SwaggerAuthorizationKey"
    }
    
    /**
     * Helper method to initialize swagger client
     */
    @Throws(DSMCoreException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun createSwaggerApiClient(traceToken: String = UUID.randomUUID().toString()): ApiClient {
        
        val apiClient = ApiClient()
        val okHttpClientBuilder = OkHttpClient.Builder().apply {
            this@DSMSwaggerClientService.addInterceptor(this)
            callTimeout(750L, TimeUnit.SECONDS)
        }

        val okHttpClient = when (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true -> okHttpClientBuilder.sslSocketFactory(TLSSocketFactory(), SSLTrustManager()).build()
            false -> okHttpClientBuilder.build()
        }

        apiClient.configureFromOkclient(okHttpClient)
        apiClient.getAdapterBuilder()?.baseUrl(DSMCore.getInstance().networkConfig.restBaseUrl)

        if (useDefaultSwaggerClientHeaders()) {
            val authToken = getSwaggerClientAuthenticationHeader()

            val apiHeaders = DSMUtils.getCommonApiHeaders(DSMCore.getInstance().context, traceToken)
            apiHeaders[authToken.first] = authToken.second

            apiClient.addAuthorization(KEY_AUTHORIZATION_SWAGGER, Interceptor { chain ->
                val requestBuilder = chain.request().newBuilder().headers(Headers.of(apiHeaders))

                chain.proceed(requestBuilder.build())
            })
        }
        
        return apiClient
    }
    
    /**
     * Sets the base url for the swagger client
     * @swaggerClient The swagger generated client
     **/
    @Throws(DSMCoreException::class)
    protected fun setSwaggerClientBaseUrl(swaggerClient: ApiClient, baseUrl: String) {
        val restBaseUrl = DSMUtils.appendRestApiPathToBaseUrl(DSMUtils.getBaseUrlFromLegacyBaseUrl(baseUrl))
        
        // Set base url back to network config for createSwaggerApiClient
        DSMCore.getInstance().networkConfig.restBaseUrl = restBaseUrl
        
        swaggerClient.getAdapterBuilder().baseUrl(restBaseUrl)
    }
    
    /**
     * Sets the headers for the swagger client
     * @swaggerClient The swagger generated client
     **/
    protected fun setSwaggerClientHeaders(swaggerClient: ApiClient, newHeaders: Map<String, String>) {
        swaggerClient.addAuthorization(KEY_AUTHORIZATION_SWAGGER, Interceptor { chain ->
            val requestBuilder = chain.request().newBuilder().headers(Headers.of(newHeaders))

            chain.proceed(requestBuilder.build())
        })
    }
    
    /**
     * Gets the authentication header to use for swagger client.
     * @return Authentication header to be used for client
     **/
    abstract fun getSwaggerClientAuthenticationHeader() : Pair<String, String>
    
    /**
     * Gets should default headers be used.
     * @return Whether default headers should be used
     **/
    open fun useDefaultSwaggerClientHeaders(): Boolean {
        return true
    }
    
}
