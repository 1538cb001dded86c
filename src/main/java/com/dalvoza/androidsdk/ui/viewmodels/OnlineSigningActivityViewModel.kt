/*
 * Holds the state of an online signing screen: the envelope, the signer being served and whether
 * the signing is captive. fetchSigningUrl records the signer, posts a loading state and requests
 * the signing URL on the io thread. It then posts either the URL or a DSSigningException to
 * onlineSigningLiveDataWrapper on the main thread. Once signing ends,
 * updateEnvelopeWithCurrentSignerStatus and updateCurrentSignerEmail copy the signer's new status
 * or email into the matching recipients of the envelope.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.rest.service.SigningService
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper
import com.dalvoza.androidsdk.util.RecipientStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OnlineSigningActivityViewModel : BaseViewModel<String, DSSigningException>() {

    /**
     * Created on first access; setLiveDataWrapperValue writes into this instance.
     */
    val onlineSigningLiveDataWrapper: MutableLiveData<LiveDataWrapper<String, DSSigningException>> by lazy {
        initOnlineSigningLiveDataWrapper()
    }

    private fun initOnlineSigningLiveDataWrapper(): MutableLiveData<LiveDataWrapper<String, DSSigningException>> {
        return MutableLiveData()
    }

    /**
     * Read when fetchSigningUrl is called, so it must be set before that call.
     */
    var isCaptiveSigning: Boolean = false

    var envelope: DSEnvelope? = null

    var currentSigner: DSEnvelopeRecipient? = null

    var loadingTimeStart: Long? = null

    val signingService: SigningService = SigningService()

    /**
     * Fetches online signing url of provided signer for provided envelope,
     * signing service needs user, envelopeId and signer
     *
     * @param user          DSUser object used for the api call.
     * @param signer        The recipient who signs the envelope.
     * @param envelopeId    envelope id.
     */
    internal fun fetchSigningUrl(user: DSUser, envelopeId: String, signer: DSEnvelopeRecipient) {
        // The signer is recorded before the request, so later status and email updates target it
        // even if the request fails.
        currentSigner = signer
        setLiveDataWrapperLoading()
        val disposable = signingService.getOnlineSigningUrl(user, envelopeId, signer, isCaptiveSigning)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { signingUrlResponse ->
                    if (TextUtils.isEmpty(signingUrlResponse.url)) {
                        setLiveDataWrapperException(DSSigningException(ERROR_ONLINESIGNING_URL_NULL))
                    } else {
                        setLiveDataWrapperSuccessValue(signingUrlResponse.url)
                    }
                }
            ) { throwable ->
                    DSMLog.e(TAG, "Error in getSigningUrl: ${throwable.message}")
                    // Network and service failures are rewrapped with only their message kept.
                    setLiveDataWrapperException(DSSigningException(throwable.message))
                }
        addDisposableToCompositeDisposable(disposable)
    }

    override fun setLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<String, DSSigningException>) {
        // Assigning value requires the main thread, which the observeOn above ensures.
        onlineSigningLiveDataWrapper.value = liveDataWrapper
    }

    fun updateEnvelopeWithCurrentSignerStatus() {
        // Does nothing unless the current signer has COMPLETED. Every recipient with the same
        // recipientId is then marked COMPLETED.
        if (currentSigner?.status == RecipientStatus.COMPLETED) {
            envelope?.recipients?.forEach {
                if (it.recipientId.equals(currentSigner?.recipientId))
                    it.status = RecipientStatus.COMPLETED
            }
        }
    }

    fun updateCurrentSignerEmail(recipient: DSRecipient) {
        // Updates the current signer if its id matches, and also every envelope recipient with
        // that id, so both copies stay in step.
        if (currentSigner?.recipientId.equals(recipient.recipientId))
            currentSigner?.email = recipient.email

        envelope?.recipients?.forEach {
            if (it.recipientId.equals(recipient.recipientId))
                it.email = recipient.email
        }
    }

    companion object {
        private val TAG: String = OnlineSigningActivityViewModel::class.java.simpleName

        const val ERROR_ONLINESIGNING_URL_NULL = "Online Signing Url is null"
        const val ERROR_ONLINESIGNING_ENVELOPEVIEWS_NULL = "EnvelopeViews is null"
    }
}
