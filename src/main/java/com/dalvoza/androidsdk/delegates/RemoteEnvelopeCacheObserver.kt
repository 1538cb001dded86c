/*
 * Receives the single result of a remote envelope caching request and forwards it to a
 * DSCacheEnvelopeListener. The subscription handle is registered with the delegate's composite
 * disposable on subscribe. It is removed again after either terminal callback has notified the
 * listener.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.listeners.DSCacheEnvelopeListener

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * This class serves as observer on the result of remote call to cache the envelope.
 */
internal class RemoteEnvelopeCacheObserver(
    private val cacheEnvelopeListener: DSCacheEnvelopeListener,
    private val envelopeDelegate: DSEnvelopeDelegate
) : SingleObserver<DSEnvelope> {

    /**
     * RxJava sets this in onSubscribe before onSuccess or onError runs, and the null checks cover
     * a handle that was never set.
     */
    var envelopeDisposable: Disposable? = null

    /**
     * Hands the envelope cached from the server to the listener.
     */
    override fun onSuccess(envelope: DSEnvelope) {
        cacheEnvelopeListener.onComplete(envelope)
        envelopeDisposable?.let {
            envelopeDelegate.removeDisposableFromCompositeDisposable(it)
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        envelopeDisposable = disposable
        envelopeDelegate.addDisposableToCompositeDisposable(disposable)
    }

    override fun onError(exception: Throwable) {
        DSMLog.e(DSEnvelopeDelegate.TAG, "Error in caching envelope from server: ${exception.message}")
        // Every throwable is wrapped as a DSEnvelopeException with code 702 and the throwable's
        // message, which may be null.
        cacheEnvelopeListener.onError(DSEnvelopeException("702", exception.message))
        envelopeDisposable?.let {
            envelopeDelegate.removeDisposableFromCompositeDisposable(it)
        }
    }
}
