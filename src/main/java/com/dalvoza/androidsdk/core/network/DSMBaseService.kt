package com.dalvoza.androidsdk.core.network

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMRestException
import com.dalvoza.androidsdk.core.network.model.ErrorResponse
import com.dalvoza.androidsdk.core.telemetry.rest.service.TelemetryService
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.Locale
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response

@Generated
abstract class DSMBaseService {

    companion object {
        const val TIMEOUT_IN_SECS = 45L // 45 Seconds
        const val HEADER_KEY_CONTENT_TYPE = "Content-Type"
        const val HEADER_VALUE_CONTENT_TYPE = "application/x-www-form-URLencoded"
        const val AUTHENTICATION_HEADER_KEY_AUTHORIZATION = "Authorization"
        const val DOCUSIGN_AUTH_HEADER_KEY = "X-DocuSign-Authentication"
        const val NULL_RESPONSE_ERROR = "call successful, but null response"

        fun getXDocuSignAuthenticationHeader(email: String, password: String): String {
            // Split any CDATA terminator so the values cannot close the CDATA section early
            return String.format(
                Locale.US,
                "<DocuSignCredentials><Username><![CDATA[%s]]></Username><Password><![CDATA[%s]]></Password><IntegratorKey>%s</IntegratorKey></DocuSignCredentials>",
                email.replace("]]>", "]]]]><![CDATA[>"),
                password.replace("]]>", "]]]]><![CDATA[>"),
                DSMCore.getInstance().integratorKey
            )
        }
    }

    protected var gson: Gson = DSMUtils.getGson()

    private fun <T> logApiData(className: String, call: Call<T>, response: Response<T>) {
        DSMLog.i(className, "called ${call.request().url()} with code ${response.code()}")
    }

    abstract fun isAccessTokenOrApiPasswordValid(): Single<Boolean>

    open fun addInterceptor(okHttpBuilder: OkHttpClient.Builder) {
        // No interceptor by default; subclasses may add their own
    }

    open fun <T> handleError(
        response: Response<T>,
        subscriber: CompletableEmitter
    ) {
        response.errorBody()?.let { errorBody ->
            val errorResponse = gson.fromJson<ErrorResponse>(
                errorBody.string(),
                ErrorResponse::class.java
            )
            subscriber.onError(
                DSMRestException(
                    response.code(),
                    errorResponse?.errorCode,
                    errorResponse?.message
                )
            )
        } ?: run {
            subscriber.onError(
                DSMRestException(
                    response.code(),
                    null,
                    NULL_RESPONSE_ERROR
                )
            )
        }
    }

    fun <T> wrapSingle(
        className: String,
        traceToken: String,
        createCallInstance: () -> Call<T>
    ): Single<T> {
        val apiStartTime = System.currentTimeMillis()
        // Run the call only once the access token or API password is confirmed valid
        return isAccessTokenOrApiPasswordValid().flatMap { isTokenValid ->
            val call = createCallInstance()
            val apiUrl = call.request()?.url()?.toString()
            val httpMethod = call.request()?.method()
            Single.create { subscriber: SingleEmitter<T> ->
                if (isTokenValid) {
                    try {
                        val response: Response<T> = call.execute()

                        logApiData(className, call, response)
                        val apiEndTime = System.currentTimeMillis()

                        if (response.isSuccessful) {
                            response.body()?.let {
                                if (className != TelemetryService.TAG) {
                                    DSMCore.getInstance().telemetryDelegate
                                        .cacheRestApiEvent(
                                            traceToken,
                                            apiUrl,
                                            httpMethod,
                                            apiStartTime,
                                            apiEndTime,
                                            null
                                        )
                                }
                                subscriber.onSuccess(it)
                            } ?: run {
                                var errorStringMessage = StringBuilder(response.code().toString())
                                if (response.message() != null) {
                                    errorStringMessage.append(": ${response.message()}")
                                }
                                errorStringMessage.append(": $NULL_RESPONSE_ERROR")

                                if (className != TelemetryService.TAG) {
                                    DSMCore.getInstance().telemetryDelegate
                                        .cacheRestApiEvent(
                                            traceToken,
                                            apiUrl,
                                            httpMethod,
                                            apiStartTime,
                                            apiEndTime,
                                            errorStringMessage.toString()
                                        )
                                }

                                subscriber.onError(
                                    DSMRestException(
                                        response.code(),
                                        null,
                                        NULL_RESPONSE_ERROR
                                    )
                                )
                            }
                        } else {
                            val data = response.errorBody()?.string()

                            var errorStringMessage = StringBuilder(response.code().toString())
                            if (response.message() != null) {
                                errorStringMessage.append(": ${response.message()}")
                            }

                            if (data != null) {
                                val errorResponse = gson.fromJson(
                                    data,
                                    ErrorResponse::class.java
                                )
                                val errorCode = errorResponse?.errorCode
                                val errorMessage = errorResponse?.message
                                if (errorCode != null) {
                                    errorStringMessage.append(": $errorCode")
                                }

                                if (errorMessage != null) {
                                    errorStringMessage.append(": $errorMessage")
                                }

                                if (className != TelemetryService.TAG) {
                                    DSMCore.getInstance().telemetryDelegate
                                        .cacheRestApiEvent(
                                            traceToken,
                                            apiUrl,
                                            httpMethod,
                                            apiStartTime,
                                            apiEndTime,
                                            errorStringMessage.toString()
                                        )
                                }

                                subscriber.onError(
                                    DSMRestException(
                                        response.code(),
                                        errorCode,
                                        errorMessage
                                    )
                                )
                            } else {
                                // Custom message
                                errorStringMessage.append(": $NULL_RESPONSE_ERROR")

                                if (className != TelemetryService.TAG) {
                                    DSMCore.getInstance().telemetryDelegate
                                        .cacheRestApiEvent(
                                            traceToken,
                                            apiUrl,
                                            httpMethod,
                                            apiStartTime,
                                            apiEndTime,
                                            errorStringMessage.toString()
                                        )
                                }

                                subscriber.onError(
                                    DSMRestException(
                                        response.code(),
                                        null,
                                        NULL_RESPONSE_ERROR
                                    )
                                )
                            }
                        }
                    } catch (e: IOException) {
                        if (className != TelemetryService.TAG) {
                            DSMCore.getInstance().telemetryDelegate
                                .cacheRestApiEvent(
                                    traceToken,
                                    apiUrl,
                                    httpMethod,
                                    apiStartTime,
                                    System.currentTimeMillis(),
                                    e.message
                                )
                        }
                        subscriber.onError(
                            DSMCoreException(
                                errorMsg = e.message
                            )
                        )
                    } catch (e: JsonSyntaxException) {
                        if (className != TelemetryService.TAG) {
                            DSMCore.getInstance().telemetryDelegate
                                .cacheRestApiEvent(
                                    traceToken,
                                    apiUrl,
                                    httpMethod,
                                    apiStartTime,
                                    System.currentTimeMillis(),
                                    e.message
                                )
                        }
                        subscriber.onError(
                            DSMCoreException(
                                errorMsg = e.message
                            )
                        )
                    }
                } else {
                    if (className != TelemetryService.TAG) {
                        DSMCore.getInstance().telemetryDelegate
                            .cacheRestApiEvent(
                                traceToken,
                                apiUrl,
                                httpMethod,
                                apiStartTime,
                                System.currentTimeMillis(),
                                "Failed to authenticate user. Please login to continue"
                            )
                    }

                    subscriber.onError(
                        DSMCoreException(
                            errorMsg = "Failed to authenticate user. Please login to continue"
                        )
                    )
                }
            }
        }
    }

    fun <T> wrapCompletable(
        className: String,
        traceToken: String,
        createCallInstance: () -> Call<T>
    ): Completable {
        val apiStartTime = System.currentTimeMillis()
        // Run the call only once the access token or API password is confirmed valid
        return isAccessTokenOrApiPasswordValid().flatMapCompletable { isTokenValid ->
            val call = createCallInstance()
            val apiUrl = call.request()?.url()?.toString()
            val httpMethod = call.request()?.method()
            Completable.create { subscriber ->
                if (isTokenValid) {
                    try {
                        val response: Response<T> = call.execute()

                        logApiData(className, call, response)
                        val apiEndTime = System.currentTimeMillis()

                        if (response.isSuccessful) {
                            if (className != TelemetryService.TAG) {
                                DSMCore.getInstance().telemetryDelegate
                                    .cacheRestApiEvent(
                                        traceToken,
                                        apiUrl,
                                        httpMethod,
                                        apiStartTime,
                                        apiEndTime,
                                        null
                                    )
                            }

                            subscriber.onComplete()
                        } else {
                            if (className != TelemetryService.TAG) {
                                // Read from a copy of the buffered body: handleError below reads it again
                                val data = response.errorBody()?.source()?.run { request(Long.MAX_VALUE); buffer().clone().readUtf8() }

                                var errorStringMessage = StringBuilder(response.code().toString())
                                errorStringMessage.append(": ${response.message()}")

                                if (data != null) {
                                    val errorResponse = gson.fromJson(
                                        data,
                                        ErrorResponse::class.java
                                    )

                                    val errorCode = errorResponse?.errorCode
                                    val errorMessage = errorResponse?.message

                                    if (errorCode != null) {
                                        errorStringMessage.append(": $errorCode")
                                    }

                                    if (errorMessage != null) {
                                        errorStringMessage.append(": $errorMessage")
                                    }
                                }

                                if (className != TelemetryService.TAG) {
                                    DSMCore.getInstance().telemetryDelegate
                                        .cacheRestApiEvent(
                                            traceToken,
                                            apiUrl,
                                            httpMethod,
                                            apiStartTime,
                                            apiEndTime,
                                            errorStringMessage.toString()
                                        )
                                }

                            }
                            handleError(response, subscriber)
                        }
                    } catch (e: IOException) {
                        if (className != TelemetryService.TAG) {
                            DSMCore.getInstance().telemetryDelegate
                                .cacheRestApiEvent(
                                    traceToken,
                                    apiUrl,
                                    httpMethod,
                                    apiStartTime,
                                    System.currentTimeMillis(),
                                    e.message
                                )
                        }
                        subscriber.onError(
                            DSMCoreException(
                                errorMsg = e.message
                            )
                        )
                    } catch (e: JsonSyntaxException) {
                        if (className != TelemetryService.TAG) {
                            DSMCore.getInstance().telemetryDelegate
                                .cacheRestApiEvent(
                                    traceToken,
                                    apiUrl,
                                    httpMethod,
                                    apiStartTime,
                                    System.currentTimeMillis(),
                                    e.message
                                )
                        }

                        subscriber.onError(
                            DSMCoreException(
                                errorMsg = e.message
                            )
                        )
                    }
                } else {
                    if (className != TelemetryService.TAG) {
                        DSMCore.getInstance().telemetryDelegate
                            .cacheRestApiEvent(
                                traceToken,
                                apiUrl,
                                httpMethod,
                                apiStartTime,
                                System.currentTimeMillis(),
                                "Failed to authenticate user. Please login to continue"
                            )
                    }

                    subscriber.onError(
                        DSMCoreException(
                            errorMsg = "Failed to authenticate user. Please login to continue"
                        )
                    )
                }
            }
        }
    }

    fun <T> wrapSingleWithoutAuthenticationCheck(
        className: String,
        traceToken: String,
        call: Call<T>
    ): Single<T> {
        val apiStartTime = System.currentTimeMillis()

        val apiUrl = call.request()?.url()?.toString()
        val httpMethod = call.request()?.method()

        return Single.create { subscriber ->
            try {
                val response: Response<T> = call.execute()

                logApiData(className, call, response)
                val apiEndTime = System.currentTimeMillis()

                if (response.isSuccessful) {
                    response.body()?.let {
                        subscriber.onSuccess(it)

                        if (className != TelemetryService.TAG) {
                            DSMCore.getInstance().telemetryDelegate
                                .cacheRestApiEvent(
                                    traceToken,
                                    apiUrl,
                                    httpMethod,
                                    apiStartTime,
                                    apiEndTime,
                                    null
                                )
                        }
                    } ?: run {
                        var errorStringMessage = StringBuilder(response.code().toString())
                        if (response.message() != null) {
                            errorStringMessage.append(": ${response.message()}")
                        }

                        errorStringMessage.append(": $NULL_RESPONSE_ERROR")

                        subscriber.onError(
                            DSMRestException(
                                response.code(),
                                null,
                                NULL_RESPONSE_ERROR
                            )
                        )

                        if (className != TelemetryService.TAG) {
                            DSMCore.getInstance().telemetryDelegate
                                .cacheRestApiEvent(
                                    traceToken,
                                    apiUrl,
                                    httpMethod,
                                    apiStartTime,
                                    apiEndTime,
                                    errorStringMessage.toString()
                                )
                        }
                    }
                } else {
                    val data = response.errorBody()?.string()

                    var errorStringMessage = StringBuilder(response.code().toString())
                    if (response.message() != null) {
                        errorStringMessage.append(": ${response.message()}")
                    }

                    if (data != null) {
                        val errorResponse = gson.fromJson(
                            data,
                            ErrorResponse::class.java
                        )

                        val errorCode = errorResponse?.errorCode
                        val errorMessage = errorResponse?.message

                        if (errorCode != null) {
                            errorStringMessage.append(": $errorCode")
                        }

                        if (errorMessage != null) {
                            errorStringMessage.append(": $errorMessage")
                        }

                        subscriber.onError(
                            DSMRestException(
                                response.code(),
                                errorCode,
                                errorMessage
                            )
                        )

                        if (className != TelemetryService.TAG) {
                            DSMCore.getInstance().telemetryDelegate
                                .cacheRestApiEvent(
                                    traceToken,
                                    apiUrl,
                                    httpMethod,
                                    apiStartTime,
                                    apiEndTime,
                                    errorStringMessage.toString()
                                )
                        }
                    } else {
                        subscriber.onError(DSMRestException(response.code(), null))

                        if (className != TelemetryService.TAG) {
                            DSMCore.getInstance().telemetryDelegate
                                .cacheRestApiEvent(
                                    traceToken,
                                    apiUrl,
                                    httpMethod,
                                    apiStartTime,
                                    apiEndTime,
                                    errorStringMessage.toString()
                                )
                        }
                    }
                }
            } catch (e: IOException) {
                val apiEndTime = System.currentTimeMillis()
                subscriber.onError(
                    DSMCoreException(
                        errorMsg = e.message
                    )
                )

                if (className != TelemetryService.TAG) {
                    DSMCore.getInstance().telemetryDelegate
                        .cacheRestApiEvent(
                            traceToken,
                            apiUrl,
                            httpMethod,
                            apiStartTime,
                            apiEndTime,
                            e.message
                        )
                }
            } catch (e: JsonSyntaxException) {
                val apiEndTime = System.currentTimeMillis()
                subscriber.onError(
                    DSMCoreException(
                        errorMsg = e.message
                    )
                )

                if (className != TelemetryService.TAG) {
                    DSMCore.getInstance().telemetryDelegate
                        .cacheRestApiEvent(
                            traceToken,
                            apiUrl,
                            httpMethod,
                            apiStartTime,
                            apiEndTime,
                            e.message
                        )
                }
            }
        }
    }

}
