/*
 * Loads an envelope from the local cache and publishes it through envelopeLiveDataWrapper. Once a
 * successful value has been posted, getEnvelope does no further work. Otherwise it posts loading,
 * builds a fresh cachedEnvelopeListener and subscribes to the repository's Single on an IO thread,
 * delivering to the listener on the main thread. The listener stores the envelope in envelope and
 * forwards success or failure to the wrapper. Because the listener is lateinit and assigned only
 * inside getEnvelope, reading it before the first call throws.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import androidx.lifecycle.MutableLiveData

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.listeners.DSGetCachedEnvelopeListener
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UseEnvelopeActivityViewModel(
        private val envelopeRepository: EnvelopeRepository
) : BaseViewModel<DSEnvelope, DSEnvelopeException>() {

    private val TAG = UseEnvelopeActivityViewModel::class.java.simpleName
    var envelope: DSEnvelope? = null
    var envelopeRecipients: MutableList<DSEnvelopeRecipient> = mutableListOf()
    internal val envelopeLiveDataWrapper by lazy { initUseEnvelopeLiveDataWrapper() }
    private fun initUseEnvelopeLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSEnvelope, DSEnvelopeException>> {
        return MutableLiveData<LiveDataWrapper<DSEnvelope, DSEnvelopeException>>()
    }

    /**
     * Readable from outside but assigned only by setCachedEnvelopeListener; access before
     * getEnvelope has run throws UninitializedPropertyAccessException.
     */
    lateinit var cachedEnvelopeListener: DSGetCachedEnvelopeListener
        private set

    private fun setCachedEnvelopeListener() {
        cachedEnvelopeListener = object : DSGetCachedEnvelopeListener {
            override fun onComplete(dsEnvelope: DSEnvelope) {
                // Keeps the envelope on the view model so callers can read it directly as well as
                // through the LiveData.
                envelope = dsEnvelope
                setLiveDataWrapperSuccessValue(dsEnvelope)
            }

            override fun onError(dsEnvelopeException: DSEnvelopeException) {
                DSMLog.e(TAG, "Error in getting template data: ${dsEnvelopeException.message}")
                setLiveDataWrapperException(dsEnvelopeException)
            }
        }
    }

    fun getEnvelopeLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSEnvelope, DSEnvelopeException>> =
        envelopeLiveDataWrapper

    fun getEnvelope(envelopeId: String, includeDocuments: Boolean = false) {
        // Reloads for a null value or any status other than SUCCESS, so calling again after an
        // error retries the fetch.
        if (envelopeLiveDataWrapper.value == null ||
                envelopeLiveDataWrapper.value?.status != ResourceStatus.SUCCESS) {
            setLiveDataWrapperLoading()
            // Reassigned on every fetch, replacing the previous listener object.
            setCachedEnvelopeListener()
            val cachedEnvelopeSingle = envelopeRepository.getCachedEnvelopeSingle(envelopeId,
                    includeDocuments = includeDocuments)
            // A null Single is reported right away as error code "15", without subscribing.
            if (cachedEnvelopeSingle == null) {
                cachedEnvelopeListener.onError(DSEnvelopeException("15", "No cached envelope found"))
                return
            }
            cachedEnvelopeSingle
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ cachedEnvelopeListener.onComplete(it) }, {
                        // Database errors are reported with code "16" and the throwable's message
                        // appended.
                        cachedEnvelopeListener.onError(DSEnvelopeException("16",
                                "Error occurred while fetching the envelope from DB " + it.message))
                    }).also { addDisposableToCompositeDisposable(it) }
        }
    }

    /**
     * Sends every wrapper value into envelopeLiveDataWrapper.
     */
    override fun setLiveDataWrapperValue(dsEnvelopeLiveDataWrapper: LiveDataWrapper<DSEnvelope, DSEnvelopeException>) {
        envelopeLiveDataWrapper.value = dsEnvelopeLiveDataWrapper
    }
}
