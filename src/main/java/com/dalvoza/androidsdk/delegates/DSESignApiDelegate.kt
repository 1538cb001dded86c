/*
 * Runs REST calls for the e-sign API on behalf of callers and reports each outcome to a
 * DSESignApiListener. The outer delegate times each entry point with the monitoring agent and then
 * forwards to the inner DSMESignService. The inner service builds a Retrofit client, runs each
 * call on the io scheduler and delivers the result on the Android main thread. Each subscription
 * is added to the shared composite when it starts and removed after the listener is called, so
 * clearAllDisposables reaches every call still in flight.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMRestException
import com.dalvoza.androidsdk.core.network.DSMSwaggerClientService
import com.dalvoza.androidsdk.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.disposables.IDisposableHandler
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.exceptions.DSRestException
import com.dalvoza.androidsdk.listeners.DSESignApiListener
import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.UUID

class DSESignApiDelegate : DSBaseDelegate(), IDisposableHandler {

    /**
     * Holds the subscriptions of in-flight calls; the IDisposableHandler overrides below delegate
     * straight to it.
     */
    private val compositeDisposable = CompositeDisposableHandler()

    /**
     * A single service instance is reused for every call; it is an inner class, so it shares this
     * delegate's composite.
     */
    private var eSignService = DSMESignService()

    companion object {

        // Passed with a per-call UUID to wrapSingle and wrapCompletable.
        val TAG = DSESignApiDelegate::class.java.simpleName
    }

    @Throws(DSMCoreException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun <T> createApiService(serviceClass: Class<T>): T? {
        // Performance measurement is keyed by the calling class and method names
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(object {}::class.java.enclosingClass?.simpleName, object {}::class.java.enclosingMethod?.name)
        // Both monitoring calls are safe-called, so with no monitoring agent the service is still
        // created and returned.
        val apiService = eSignService.createApiService(serviceClass)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        return apiService
    }

    @Throws(DSMCoreException::class)
    fun <T : Any> invoke(listener: DSESignApiListener, callInstance: () -> Call<T>) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(object {}::class.java.enclosingClass?.simpleName, object {}::class.java.enclosingMethod?.name)
        // The call runs asynchronously, so the span measured by preProcess and postProcess covers
        // only building and subscribing the call, not the network response.
        eSignService.invoke(listener, callInstance)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    @Throws(DSMCoreException::class)
    fun <Void> invokeApiWithNoBodyInResponse(listener: DSESignApiListener, callInstance: () -> Call<Void>) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(object {}::class.java.enclosingClass?.simpleName, object {}::class.java.enclosingMethod?.name)
        eSignService.invokeApiWithNoBodyInResponse(listener, callInstance)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposable.addDisposableToCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        compositeDisposable.clearAllDisposables()
    }

    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return compositeDisposable.removeDisposableFromCompositeDisposable(disposable)
    }


    /**
     * Declared inner so that its observers can call the outer class's add and remove methods for
     * the shared composite.
     */
    inner class DSMESignService: DSMSwaggerClientService() {

        // Returns null when the service class cannot be resolved
        @Throws(DSMCoreException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
        fun <T> createApiService(serviceClass: Class<T>): T? =
            try {
                // Builds a new Swagger client on every call, which applies the authentication
                // header from getSwaggerClientAuthenticationHeader.
                createSwaggerApiClient().createService(serviceClass)
            } catch (e: ClassNotFoundException) {
                null
            }

        fun <T : Any> invoke(listener: DSESignApiListener, callInstance: () -> Call<T>) {
            // A fresh id for each call, handed to wrapSingle together with TAG.
            val uuid = UUID.randomUUID().toString()

            wrapSingle(TAG, uuid) { callInstance() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: SingleObserver<T> {

                    // Kept so the observer can remove its own subscription from the composite once
                    // the call finishes.
                    var swaggerApiDisposable: Disposable? = null

                    override fun onSubscribe(disposable: Disposable) {
                        swaggerApiDisposable = disposable
                        // Registering in onSubscribe, before any result can arrive, means
                        // clearAllDisposables on the delegate also reaches this pending call.
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onSuccess(response: T) {
                        // Runs on the main thread because of observeOn, so the listener may touch
                        // UI.
                        listener.onSuccess(response)
                        // Removed after the listener returns, so the composite does not keep
                        // finished calls.
                        swaggerApiDisposable?.let { removeDisposableFromCompositeDisposable(it) }
                    }

                    override fun onError(exception: Throwable) {
                        // DSMCoreException has no HTTP status, so it gets -1. A DSMRestException
                        // keeps its response code. Any other throwable gets -1, a null error code
                        // and its own message.
                        val swaggerApiException = when(exception) {
                            is DSMCoreException -> DSRestException(-1, exception.errorCode, exception.errorMsg)
                            is DSMRestException -> DSRestException(exception.responseCode, exception.errorCode, exception.errorMsg)
                            else -> DSRestException(-1, null, exception.message)
                        }
                            // For example, a DSMRestException with response code 404 reaches the
                            // listener as DSRestException(404, its errorCode, its errorMsg).
                            listener.onError(swaggerApiException)
                            swaggerApiDisposable?.let { removeDisposableFromCompositeDisposable(it) }
                    }
                })
        }

        /**
         * Used for endpoints whose success response has no body; completion is reported as
         * onSuccess(null).
         */
        fun <Void> invokeApiWithNoBodyInResponse(listener: DSESignApiListener, callInstance: () -> Call<Void>) {
            val uuid = UUID.randomUUID().toString()

            // wrapCompletable turns the call into a completion signal and discards any body.
            wrapCompletable(TAG, uuid) { callInstance() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: CompletableObserver {
                    override fun onComplete() {
                        listener.onSuccess(null)
                        swaggerApiDisposable?.let { removeDisposableFromCompositeDisposable(it) }
                    }

                    var swaggerApiDisposable: Disposable? = null
                    override fun onSubscribe(disposable: Disposable) {
                        swaggerApiDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(exception: Throwable) {
                        // Maps errors the same way as invoke: -1 for core and unknown errors, the
                        // HTTP response code for REST errors.
                        val swaggerApiException = when(exception) {
                            is DSMCoreException -> DSRestException(-1, exception.errorCode, exception.errorMsg)
                            is DSMRestException -> DSRestException(exception.responseCode, exception.errorCode, exception.errorMsg)
                            else -> DSRestException(-1, null, exception.message)
                        }
                        listener.onError(swaggerApiException)
                        swaggerApiDisposable?.let { removeDisposableFromCompositeDisposable(it) }
                    }
                })
        }

        /**
         * Called by the base service to get the header name and value that authenticate each
         * request.
         */
        override fun getSwaggerClientAuthenticationHeader(): Pair<String, String> =
            AuthUtils.getAuthenticationHeader()

        /**
         * Lets the base service check the access token or API password before it issues a call.
         */
        override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> =
            AuthUtils.isAccessTokenOrPasswordValid()

    }
}
