/*
 * Looks up one recipient of a cached envelope and publishes it through recipientLiveDataWrapper.
 * getRecipient first posts LOADING and builds a listener bound to the requested recipientId. It
 * then subscribes to the repository's cached envelope Single on io and delivers the result on the
 * main thread, where the listener turns the envelope into SUCCESS or into an ERROR with a code.
 * Once a SUCCESS is held, later getRecipient calls return without fetching. updateRecipient
 * returns a Completable that writes a recipient change on io only when it is subscribed.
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
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ConfirmSignerViewModel(val envelopeRepository: EnvelopeRepository):
    BaseViewModel<DSEnvelopeRecipient?, DSEnvelopeException>() {

    private val TAG: String = ConfirmSignerViewModel::class.java.simpleName

    /**
     * LiveDataWrapper for Recipients, which is used to handle ui changes for the recipients
     */
    internal val recipientLiveDataWrapper: MutableLiveData<LiveDataWrapper<DSEnvelopeRecipient, DSEnvelopeException>> by lazy {
        // The LiveData is created on first access, by the setters or by observers.
        initRecipientLiveDataWrapper()
    }

    private fun initRecipientLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSEnvelopeRecipient, DSEnvelopeException>> {
        return MutableLiveData()
    }

    fun getRecipientLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSEnvelopeRecipient, DSEnvelopeException>> {
        return recipientLiveDataWrapper
    }

    // listener for getting the cached envelope from db
    lateinit var cachedEnvelopeListener: DSGetCachedEnvelopeListener
        private set

    /**
     * This function is used to initialize [DSGetCachedEnvelopeListener] and get the recipient for the given recipientId
     */
    private fun setCachedEnvelopeListener(recipientId: String) {
        // The listener is rebuilt on every getRecipient call so that it captures the recipientId
        // of the latest request.
        cachedEnvelopeListener = object : DSGetCachedEnvelopeListener {
            override fun onComplete(envelope: DSEnvelope) {
                if (envelope.recipients.isNullOrEmpty()){
                    setLiveDataWrapperException(
                        DSEnvelopeException(
                            "4",
                            "Envelope does not have recipients"
                        )
                    )
                }else{
                    // find returns null when no recipient matches, and that null is published as
                    // SUCCESS data. For example, recipients "1" and "2" with recipientId "3" give
                    // SUCCESS with null data.
                    val recipient =
                        envelope.recipients!!.find { recipient -> recipient.recipientId.equals(recipientId) }
                    setLiveDataWrapperSuccessValue(recipient)
                }
            }

            override fun onError(exception: DSEnvelopeException) {
                DSMLog.e(TAG, "Error in getting recipient data: ${exception.message}")
                setLiveDataWrapperException(exception)
            }
        }
    }

    /**
     * This function is called from the client to fetch the envelope
     */
    fun getRecipient(
        envelopeId: String,
        recipientId: String,
        isOnlineSigning: Boolean = false
    ) {
        // Any SUCCESS, even one holding a null recipient or a different recipientId, stops the
        // fetch.
        if (recipientLiveDataWrapper.value != null && recipientLiveDataWrapper.value?.status == ResourceStatus.SUCCESS) {
            return
        }

        setLiveDataWrapperLoading()
        setCachedEnvelopeListener(recipientId)
        val cachedEnvelopeSingle = envelopeRepository.getCachedEnvelopeSingle(envelopeId, isOnlineSigning)

        // A null Single means no cached envelope exists. Error "15" is then delivered at once on
        // the caller's thread.
        if(cachedEnvelopeSingle==null){
            cachedEnvelopeListener.onError(DSEnvelopeException(
                "15",
                "No cached envelope found"))
            return
        }

        // A failure in the Single is wrapped as error "16" with the original message.
        cachedEnvelopeSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ envelope ->
                cachedEnvelopeListener.onComplete(envelope)
            }, { e ->
                cachedEnvelopeListener.onError(DSEnvelopeException(
                    "16",
                    "Error occurred while fetching the envelope from DB ${e.message}"))
            }).also { addDisposableToCompositeDisposable(it) }
    }

    /**
     * This uses a new EnvelopeRepository instead of the injected one. An exception thrown by the
     * update reaches subscribers through onError, because Completable.create catches it.
     */
    fun updateRecipient(recipient : DSEnvelopeRecipient, envelopeId : String) : Completable{
        return Completable.create { emitter: CompletableEmitter ->
                EnvelopeRepository().updateEnvelopeRecipient(recipient, envelopeId)
                emitter.onComplete()
            }.subscribeOn(Schedulers.io())
    }

    override fun setLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<DSEnvelopeRecipient?, DSEnvelopeException>) {
        // The cast bridges BaseViewModel's nullable recipient type to the LiveData's non-null one.
        // Generics are erased at runtime, so a null recipient still passes through.
        recipientLiveDataWrapper.value = liveDataWrapper as LiveDataWrapper<DSEnvelopeRecipient, DSEnvelopeException>?
    }
}
