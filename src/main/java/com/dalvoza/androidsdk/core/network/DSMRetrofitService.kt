/*
 * Builds Retrofit clients whose base URLs come from DSMCore configuration. The three lazy
 * properties read their URL once, on first access, and keep that Retrofit. Later configuration
 * changes do not reach them. All paths go through getDSRetrofit, which assembles an OkHttp client
 * with interceptors and timeouts, then adds RxJava2 and Gson support.
 */
package com.dalvoza.androidsdk.core.network

import android.os.Build
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.security.SSLTrustManager
import com.dalvoza.androidsdk.core.security.TLSSocketFactory
import com.dalvoza.androidsdk.core.util.DSMUtils
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

abstract class DSMRetrofitService : DSMBaseService() {
    
    val accountServerRetrofit: Retrofit by lazy {
        getDSRetrofit(DSMCore.getInstance().networkConfig.accountServerBaseUrl)
    }

    val restRetrofit: Retrofit by lazy {
        getDSRetrofit(DSMCore.getInstance().networkConfig.restBaseUrl)
    }

    val kazmonRetrofit: Retrofit by lazy {
        getDSRetrofit(DSMCore.getInstance().telemetryConfig.environment.kazmonServerBaseUrl)
    }

    /**
     * Builds a new, uncached Retrofit on every call.
     */
    fun getDSCustomRetrofit(readTimeOut: Long = TIMEOUT_IN_SECS): Retrofit = getDSRetrofit(DSMCore.getInstance().networkConfig.restBaseUrl, readTimeOut)

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    private fun getDSRetrofit(baseUrl: String, readTimeOut: Long = TIMEOUT_IN_SECS): Retrofit {
        val okHttpClientBuilder = OkHttpClient.Builder().apply {
            // Rebuilds each request from its own method and body before passing it on. It runs
            // ahead of the interceptors added below.
            addInterceptor {
                val originalRequest = it.request()
                val oldMethod = it.request().method()
                val oldBody = it.request().body()
                it.proceed(originalRequest.newBuilder().method(oldMethod, oldBody).build())

            }
            // Passes this builder to the base service so it can add its own interceptors.
            this@DSMRetrofitService.addInterceptor(this)

            // Timeouts can only be raised: a value at or below TIMEOUT_IN_SECS falls back to
            // TIMEOUT_IN_SECS. Connect timeout follows read timeout.
            if (readTimeOut > TIMEOUT_IN_SECS) {
                readTimeout(readTimeOut, TimeUnit.SECONDS)
                connectTimeout(readTimeOut, TimeUnit.SECONDS)
            }else {
                readTimeout(TIMEOUT_IN_SECS, TimeUnit.SECONDS)
                connectTimeout(TIMEOUT_IN_SECS, TimeUnit.SECONDS)
            }
            writeTimeout(TIMEOUT_IN_SECS, TimeUnit.SECONDS)
            // Caps the whole call at 750 seconds, so a readTimeOut above 750 is cut short by this
            // limit.
            callTimeout(750L, TimeUnit.SECONDS)
        }

        // Only devices below API 23 get the custom socket factory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            okHttpClientBuilder.sslSocketFactory(TLSSocketFactory(), SSLTrustManager())
        }

        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(DSMUtils.getGson()))
                .client(okHttpClientBuilder.build())
                .build()
    }
}
