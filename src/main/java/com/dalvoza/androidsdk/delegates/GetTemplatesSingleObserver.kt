/*
 * Receives the EnvelopeTemplateResults from a get-templates stream, maps them through TemplatesDto
 * into DSTemplates, and reports the outcome to a DSTemplateListListener. The disposable is held in
 * the delegate's composite from onSubscribe until a terminal callback removes it. A successful
 * stream can still end in the listener's onError: when the mapping yields null, the listener
 * receives a "No templates available" error instead of a result.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.dto.TemplatesDto
import com.dalvoza.androidsdk.dsmodels.DSTemplates
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSTemplateListListener
import com.dalvoza.esign.model.EnvelopeTemplateResults
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * This is observer class for GetTemplates call
 */

internal class GetTemplatesSingleObserver(
    private val performanceId: Long?,
    private val templateListListener: DSTemplateListListener,
    private val delegate: DSTemplateDelegate
) : SingleObserver<EnvelopeTemplateResults> {
    var templateListDisposable: Disposable? = null

    override fun onSubscribe(disposable: Disposable) {
        templateListDisposable = disposable
        delegate.addDisposableToCompositeDisposable(disposable)
    }

    override fun onError(exception: Throwable) {
        DSMLog.e(DSTemplateDelegate.TAG, "Error in GetTemplates: ${exception.message}")
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        templateListListener.onError(DSTemplateException(exception.message))
        templateListDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
    }

    override fun onSuccess(envelopeTemplateResults: EnvelopeTemplateResults) {
        // Only a null mapping result is turned into an error; a non-null DSTemplates is delivered
        // as it is, whatever it holds.
        when (val dsTemplates: DSTemplates? = TemplatesDto().getDSTemplates(envelopeTemplateResults)) {
            null -> {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                DSMLog.e(DSTemplateDelegate.TAG, "No templates available")
                templateListListener.onError(DSTemplateException("No templates available"))
            }
            else -> {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                templateListListener.onComplete(dsTemplates)
            }
        }
        // Removal runs after either branch, so the composite releases the disposable whether the
        // listener got a result or an error.
        templateListDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
    }
}
