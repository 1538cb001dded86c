/*
 * Receives the single DSTemplate result of a cacheTemplate stream and relays it to a
 * DSCacheTemplateListener. On subscription the disposable is stored and registered with the
 * delegate's composite, so the delegate can dispose of it. When the stream ends in success or
 * error, monitoring is closed for performanceId, the listener is notified, and the disposable is
 * taken back out of the composite.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSCacheTemplateListener
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * This is observer class for cacheTemplate call
 */

internal class CacheTemplateSingleObserver(
    private val performanceId: Long?,
    private val cacheTemplateListener: DSCacheTemplateListener,
    private val delegate: DSTemplateDelegate
) : SingleObserver<DSTemplate> {
    /**
     * Null until onSubscribe runs; the terminal callbacks skip the removal while it is still null.
     */
    var templateDisposable: Disposable? = null

    override fun onSubscribe(disposable: Disposable) {
        templateDisposable = disposable
        delegate.addDisposableToCompositeDisposable(disposable)
    }

    override fun onError(exception: Throwable) {
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        DSMLog.e(DSTemplateDelegate.TAG, "Error in cacheTemplate: ${exception.message}")
        cacheTemplateListener.onError(DSTemplateException(exception.message))
        templateDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
    }

    override fun onSuccess(dsTemplate: DSTemplate) {
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        cacheTemplateListener.onComplete(dsTemplate)
        templateDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
    }
}
