/*
 * Handles the single envelope fetched from the server for online signing, as an RxJava
 * SingleObserver. On success it converts the envelope to a DTO and, when anchor tags are present,
 * fetches each recipient's tabs one at a time. It then checks whether the logged-in user may sign
 * online and either hands the DTO to the delegate to cache and launch signing, or reports the
 * blocking reason. The subscription is registered with the delegate's composite in onSubscribe and
 * removed from it after both onSuccess and onError.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.dto.BaseEnvelopeDto
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeService
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.esign.model.Envelope
import com.dalvoza.esign.model.Tabs

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import kotlin.jvm.internal.Ref

internal class SignOnlineObserver(
    private val context: Context,
    private val delegate: DSSigningDelegate,
    private val listener: DSOnlineSigningListener,
    private val performanceId: Long?,
    private val serverEnvelopeId: String,
    private val envelopeService: EnvelopeService,
    private val loggedInUser: DSUser,
    private val createdEnvelopeFromTemplate: Boolean
) : SingleObserver<Envelope> {

    /**
     * Null until onSubscribe runs; it is kept so the same subscription can be removed from the
     * delegate's composite once a result arrives.
     */
    var envelopeDisposable: Disposable? = null

    override fun onSubscribe(d: Disposable) {
        envelopeDisposable = d
        delegate.addDisposableToCompositeDisposable(d)
    }

    override fun onSuccess(envelope: Envelope) {
        DSMLog.d(DSSigningDelegate.TAG, "Fetched envelope")

        // This local shadows the constructor's loggedInUser and is used only for the eligibility
        // check; the tab request below reaches the constructor value through the qualified
        // this@SignOnlineObserver.
        val loggedInUser = DocuSign.getInstance().authenticationDelegate.getLoggedInUser(context)
        try {
            val envelopeDto = EnvelopeDto().buildEnvelopeFomApi(envelope)
            if (EnvelopeUtils.containsAnchorTags(envelope)) {
                envelopeDto.recipients?.let { recipientList ->
                    for (recipientDto: DSEnvelopeRecipient in recipientList) {
                        // blockingGet makes one synchronous request per recipient on the thread
                        // that delivered onSuccess; a runtime failure here falls into the
                        // RuntimeException handler below.
                        val tabsForRecipient: Tabs? =
                            envelopeService.getRecipientTabs(
                                this@SignOnlineObserver.loggedInUser.accountId,
                                serverEnvelopeId,
                                recipientDto.recipientId
                            )
                                .blockingGet()
                        // The tabs are rebuilt using the recipient's status, so each recipient's
                        // DTO carries tabs matching its own state.
                        recipientDto.tabs =
                            BaseEnvelopeDto().buildTabsFromApi(
                                tabsForRecipient,
                                recipientDto.status?.recipientStatus
                            )
                    }
                }
            }
            // first tells whether signing may proceed; second holds the exception explaining a
            // refusal and is read only in the else branch.
            val eligible =
                EnvelopeUtils.isEligibleForOnlineSigning(loggedInUser, envelopeDto)
            if (eligible.first) {
                delegate.cacheEnvelopeFromApiAndLaunchOnlineSigning(
                    context,
                    envelopeDto,
                    listener
                )
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            } else {
                // If no reason is attached, nothing below runs, so neither the monitoring agent
                // nor the listener is called.
                eligible.second?.let {
                    delegate.cacheBlockSigningTelemetryEvent(
                        envelopeDto.envelopeId,
                        it.message
                    )
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
                    // An envelope created from a template that is already SENT is reported through
                    // onSuccess with the server id, even though online signing was refused.
                    if (createdEnvelopeFromTemplate && envelopeDto.status == EnvelopeStatus.SENT) {
                        listener.onSuccess(serverEnvelopeId)
                    } else {
                        listener.onError(serverEnvelopeId, it)
                    }
                }
            }
        } catch (ex: DSEnvelopeException) {
            DSMLog.e(DSSigningDelegate.TAG, ex)
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            // The original envelope error is only logged; the listener receives a generic signing
            // message.
            val exception = DSSigningException("Cannot Sign with the recipients")
            listener.onError(serverEnvelopeId, exception)
        } catch (ex: RuntimeException) {
            DSMLog.e(DSSigningDelegate.TAG, ex)
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            listener.onError(serverEnvelopeId, DSSigningException(ex.message))
        }
        // Runs after the success path and each caught exception path, so the
        // composite doesn't keep finished subscriptions.
        envelopeDisposable?.let {
            delegate.removeDisposableFromCompositeDisposable(
                it
            )
        }
    }

    /**
     * Errors from the fetch itself are passed to the listener wrapped in DSSigningException,
     * keeping only the message.
     */
    override fun onError(e: Throwable) {
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

        val signingException = DSSigningException(e.message)
        listener.onError(serverEnvelopeId, signingException)
        envelopeDisposable?.let {
            delegate.removeDisposableFromCompositeDisposable(
                it
            )
        }
    }
}
