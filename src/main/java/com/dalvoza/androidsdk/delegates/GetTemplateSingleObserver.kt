/*
 * Receives the EnvelopeTemplate from a get-template stream, converts it through
 * TemplateDefinitionDto into the SDK's template definition, and hands it to a DSTemplateListener.
 * The subscription's disposable is tracked in the delegate's composite from onSubscribe until
 * either terminal callback removes it. Both terminal paths close monitoring for performanceId
 * before notifying the listener.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.dto.TemplateDefinitionDto
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSTemplateListener
import com.dalvoza.esign.model.EnvelopeTemplate
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * This is observer class for GetTemplate call
 */

internal class GetTemplateSingleObserver(
    private val performanceId: Long?,
    private val templateListener: DSTemplateListener,
    private val delegate: DSTemplateDelegate
) : SingleObserver<EnvelopeTemplate> {
    var templateDisposable: Disposable? = null

    override fun onSubscribe(disposable: Disposable) {
        templateDisposable = disposable
        delegate.addDisposableToCompositeDisposable(disposable)
    }

    override fun onError(exception: Throwable) {
        DSMLog.e(DSTemplateDelegate.TAG, "Error in GetTemplate: ${exception.message}")
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        templateListener.onError(DSTemplateException(exception.message))
        // Only the message of the original throwable is kept in the DSTemplateException passed to
        // the listener.
        templateDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
    }

    override fun onSuccess(template: EnvelopeTemplate) {
        // Conversion runs before monitoring is closed and before the listener sees anything.
        val dsTemplateDefinition = TemplateDefinitionDto().getDSTemplateDefinitionFromApi(template)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        templateListener.onComplete(dsTemplateDefinition)
        templateDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
    }
}
