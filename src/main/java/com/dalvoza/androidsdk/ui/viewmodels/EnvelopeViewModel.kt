/*
 * Runs envelope operations through EnvelopeRepository and publishes each operation's progress on
 * its own LiveData. The operations are loading, caching, deleting and fetching envelopes, storing
 * recipient signature and initials images, reading a recipient signature and creating an envelope
 * from a template. Every public operation follows the same path: it posts a LOADING
 * LiveDataWrapper on the caller's thread, subscribes to a repository Rx source on the io scheduler
 * and observes on the main thread. It then posts SUCCESS with the result or ERROR with an
 * exception. Each LiveData is created lazily and written only through a private chain of Loading,
 * Exception and SuccessValue helpers that end in one Value setter. Every subscription goes to a
 * CompositeDisposableHandler, which onCleared empties.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import android.graphics.Bitmap

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeCreateResponse
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSSignatureType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.esign.model.Envelope
import com.dalvoza.esign.model.UserSignature

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.schedulers.Schedulers

/**
 * Implements IDisposableHandler by delegating all three of its methods to disposableHandler, so
 * outside code that adds or removes a subscription works on the same composite this ViewModel
 * clears.
 */
class EnvelopeViewModel : ViewModel(), IDisposableHandler {
    /**
     * Holds every subscription started by the operations below; onCleared empties it through
     * clearAllDisposables.
     */
    private val disposableHandler: IDisposableHandler = CompositeDisposableHandler()
    private val TAG = "EnvelopeViewModel"

    /**
     * The lazy delegate builds the LiveData on first access and returns that same instance for the
     * ViewModel's lifetime. The data type is nullable, so SUCCESS may carry a null DSEnvelope.
     */
    internal val getEnvelopeLiveDataWrapper: MutableLiveData<LiveDataWrapper<DSEnvelope?, DSSigningException>> by lazy {
        initGetEnvelopeLiveDataWrapper()
    }

    /**
     * Shared by both deleteCachedEnvelope overloads, so observers cannot tell which overload
     * produced a given state.
     */
    internal val deleteCachedEnvelopeLiveDataWrapper: MutableLiveData<LiveDataWrapper<String, DSEnvelopeException>> by lazy {
        initDeleteCachedEnvelopeLiveDataWrapper()
    }

    internal val cacheEnvelopeLiveDataWrapper: MutableLiveData<LiveDataWrapper<String, DSEnvelopeException>> by lazy {
        initCacheEnvelopeLiveDataWrapper()
    }

    internal val fetchEnvelopeLiveDataWrapper: MutableLiveData<LiveDataWrapper<Envelope, DSEnvelopeException>> by lazy {
        initFetchEnvelopeLiveDataWrapper()
    }

    internal val setRecipientSignatureLiveDataWrapper: MutableLiveData<LiveDataWrapper<Unit, DSEnvelopeException>> by lazy {
        initSetRecipientSignatureLiveDataWrapper()
    }

    internal val setRecipientInitialsLiveDataWrapper: MutableLiveData<LiveDataWrapper<Unit, DSEnvelopeException>> by lazy {
        initSetRecipientInitialsLiveDataWrapper()
    }

    /**
     * Pairs the loaded signature with the DSSignatureType the caller passed, because the
     * repository call itself does not receive the type.
     */
    internal val getRecipientDSSignatureLiveDataWrapper: MutableLiveData<LiveDataWrapper<Pair<DSSignatureType, UserSignature>, DSEnvelopeException>> by lazy {
        initGetRecipientSignatureLiveDataWrapper()
    }

    /**
     * Carries DSTemplateException rather than DSEnvelopeException, matching the error path of
     * createEnvelopeFromTemplate.
     */
    internal val createEnvelopeFromTemplateLiveDataWrapper: MutableLiveData<LiveDataWrapper<EnvelopeCreateResponse, DSTemplateException>> by lazy {
        initCreateEnvelopeFromTemplateLiveDataWrapper()
    }


    /**
     * Used by every operation except createEnvelopeFromTemplate, which builds its own
     * EnvelopeRepository.
     */
    val envelopeRepository: EnvelopeRepository = EnvelopeRepository()
    /**
     * Each init function returns an empty MutableLiveData, so an observer receives nothing until
     * the first operation posts LOADING.
     */
    private fun initGetEnvelopeLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSEnvelope?, DSSigningException>> {
        return MutableLiveData()
    }

    private fun initDeleteCachedEnvelopeLiveDataWrapper(): MutableLiveData<LiveDataWrapper<String, DSEnvelopeException>> {
        return MutableLiveData()
    }

    private fun initCacheEnvelopeLiveDataWrapper(): MutableLiveData<LiveDataWrapper<String, DSEnvelopeException>> {
        return MutableLiveData()
    }

    private fun initFetchEnvelopeLiveDataWrapper(): MutableLiveData<LiveDataWrapper<Envelope, DSEnvelopeException>> {
        return MutableLiveData()
    }

    private fun initSetRecipientSignatureLiveDataWrapper(): MutableLiveData<LiveDataWrapper<Unit, DSEnvelopeException>> {
        return MutableLiveData()
    }

    private fun initSetRecipientInitialsLiveDataWrapper(): MutableLiveData<LiveDataWrapper<Unit, DSEnvelopeException>> {
        return MutableLiveData()
    }

    private fun initGetRecipientSignatureLiveDataWrapper(): MutableLiveData<LiveDataWrapper<Pair<DSSignatureType, UserSignature>, DSEnvelopeException>> {
        return MutableLiveData()
    }

    private fun initCreateEnvelopeFromTemplateLiveDataWrapper(): MutableLiveData<LiveDataWrapper<EnvelopeCreateResponse, DSTemplateException>> {
        return MutableLiveData()
    }

    // EnvelopeViewModel::getEnvelope() Methods
    fun getEnvelopeLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSEnvelope?, DSSigningException>> {
        // Gives public access to the same lazy instance as the internal property.
        return getEnvelopeLiveDataWrapper
    }

    /**
     * Must be called on the main thread, because the LOADING state and the null-source ERROR are
     * posted synchronously with setValue before any scheduler is involved. Both flags default to
     * false and are only forwarded to the repository.
     */
    fun getEnvelope(
        envelopeId: String,
        isOnlineSigning: Boolean = false,
        includeDocuments: Boolean = false
    ) {
        getEnvelopeSetLiveDataWrapperLoading()

        // A null Single ends the call here: observers get ERROR at once and nothing is subscribed.
        val getEnvelopeSingle =
            envelopeRepository.getCachedEnvelopeSingle(envelopeId, isOnlineSigning, includeDocuments)
        if (getEnvelopeSingle == null) {
            getEnvelopeSetLiveDataWrapperException(DSSigningException("Unable to load envelope"))
            return
        }

        getEnvelopeSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { envelope: DSEnvelope ->
                    val recipients = envelope.recipients
                    // A loaded envelope counts as a success only if it has at least one recipient.
                    // A null list and an empty list both become ERROR; for example, an envelope
                    // with recipients = [] yields "Envelope contains no recipients".
                    if (recipients == null || recipients.isEmpty()) {
                        getEnvelopeSetLiveDataWrapperException(DSSigningException("Envelope contains no recipients"))
                    } else {
                        getEnvelopeSetLiveDataWrapperSuccessValue(envelope)
                    }
                },
                { e: Throwable ->
                    DSMLog.e(TAG, "Error loading envelope", e)
                    // The original Throwable goes only to the log. Observers always see the fixed
                    // "No envelope found" message, whatever the cause was.
                    getEnvelopeSetLiveDataWrapperException(DSSigningException("No envelope found"))
                }
            ).also { addDisposableToCompositeDisposable(it) }
    }

    /**
     * LOADING carries neither data nor exception, so observers must not read data until SUCCESS.
     */
    private fun getEnvelopeSetLiveDataWrapperLoading() {
        getEnvelopeSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.LOADING, null, null))
    }

    private fun getEnvelopeSetLiveDataWrapperException(exception: DSSigningException) {
        getEnvelopeSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.ERROR, null, exception))
    }

    private fun getEnvelopeSetLiveDataWrapperSuccessValue(data: DSEnvelope?) {
        getEnvelopeSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.SUCCESS, data, null))
    }

    /**
     * All four getEnvelope helpers funnel into this setter. It uses setValue, which LiveData
     * requires to run on the main thread; observeOn(mainThread) keeps the async results there.
     */
    private fun getEnvelopeSetLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<DSEnvelope?, DSSigningException>) {
        getEnvelopeLiveDataWrapper.value = liveDataWrapper
    }

    // EnvelopeViewModel::deleteCachedEnvelope() Methods
    fun deleteCachedEnvelope(envelope: DSEnvelope) {
        deleteCachedEnvelopeSetLiveDataWrapperLoading()

        val deleteCachedEnvelopeSingle = envelopeRepository.deleteCachedEnvelopeSingle(envelope)
        if (deleteCachedEnvelopeSingle == null) {
            deleteCachedEnvelopeSetLiveDataWrapperException(
                DSEnvelopeException(
                    "23",
                    "Error in accessing DB"
                )
            )
            return
        }
        deleteCachedEnvelopeSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { value ->
                    deleteCachedEnvelopeSetLiveDataWrapperSuccessValue(value)
                },
                { e: Throwable ->
                    DSMLog.e(TAG, e)
                    deleteCachedEnvelopeSetLiveDataWrapperException(
                        DSEnvelopeException(
                            "22",
                            e.message
                        )
                    )
                }
            ).also { addDisposableToCompositeDisposable(it) }
    }

    /**
     * Resolves the id to a cached envelope first, then hands that envelope to the DSEnvelope
     * overload on the main thread. That overload posts LOADING again, so observers see LOADING,
     * LOADING, then SUCCESS or ERROR. If the lookup fails, ERROR with code "22" is posted and no
     * delete is attempted.
     */
    fun deleteCachedEnvelope(envelopeId: String) {
        deleteCachedEnvelopeSetLiveDataWrapperLoading()

        // Uses the one-argument form of getCachedEnvelopeSingle, while getEnvelope also passes the
        // online-signing and documents flags.
        val getCachedEnvelopeSingle = envelopeRepository.getCachedEnvelopeSingle(envelopeId)
        if (getCachedEnvelopeSingle == null) {
            deleteCachedEnvelopeSetLiveDataWrapperException(
                DSEnvelopeException(
                    "23", "Error in accessing DB"
                )
            )
            return
        }
        getCachedEnvelopeSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { envelope: DSEnvelope ->
                    deleteCachedEnvelope(
                        envelope
                    )
                },
                { e: Throwable ->
                    DSMLog.e(TAG, e)
                    deleteCachedEnvelopeSetLiveDataWrapperException(
                        DSEnvelopeException(
                            "22",
                            e.message
                        )
                    )
                }
            ).also { addDisposableToCompositeDisposable(it) }
    }

    /**
     * Resets the delete LiveData to LOADING with no data and no exception; the id-based overload
     * triggers this twice per call.
     */
    private fun deleteCachedEnvelopeSetLiveDataWrapperLoading() {
        deleteCachedEnvelopeSetLiveDataWrapperValue(
            LiveDataWrapper(
                ResourceStatus.LOADING,
                null,
                null
            )
        )
    }

    private fun deleteCachedEnvelopeSetLiveDataWrapperException(exception: DSEnvelopeException) {
        deleteCachedEnvelopeSetLiveDataWrapperValue(
            LiveDataWrapper(
                ResourceStatus.ERROR,
                null,
                exception
            )
        )
    }

    private fun deleteCachedEnvelopeSetLiveDataWrapperSuccessValue(value: String) {
        deleteCachedEnvelopeSetLiveDataWrapperValue(
            LiveDataWrapper(
                ResourceStatus.SUCCESS,
                value,
                null
            )
        )
    }

    /**
     * Single write point for the delete LiveData; it uses setValue, so it runs only on the main
     * thread.
     */
    private fun deleteCachedEnvelopeSetLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<String, DSEnvelopeException>) {
        deleteCachedEnvelopeLiveDataWrapper.value = liveDataWrapper
    }

    // EnvelopeViewModel::cacheEnvelope() Methods
    fun cacheEnvelope(envelope: DSEnvelope) {
        cacheEnvelopeSetLiveDataWrapperLoading()
        envelopeRepository
            .getCacheEnvelopeSingle(envelope)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { value ->
                    cacheEnvelopeSetLiveDataWrapperSuccessValue(value)
                },
                { e: Throwable ->
                    cacheEnvelopeSetLiveDataWrapperException(
                        DSEnvelopeException(
                            "17",
                            e.message
                        )
                    )
                }
            ).also { addDisposableToCompositeDisposable(it) }
    }

    private fun cacheEnvelopeSetLiveDataWrapperLoading() {
        cacheEnvelopeSetLiveDataWrapperValue(
            LiveDataWrapper(
                ResourceStatus.LOADING,
                null,
                null
            )
        )
    }

    private fun cacheEnvelopeSetLiveDataWrapperException(exception: DSEnvelopeException) {
        cacheEnvelopeSetLiveDataWrapperValue(
            LiveDataWrapper(
                ResourceStatus.ERROR,
                null,
                exception
            )
        )
    }

    /**
     * SUCCESS holds the String emitted by the cache Single; exception stays null.
     */
    private fun cacheEnvelopeSetLiveDataWrapperSuccessValue(data: String) {
        cacheEnvelopeSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.SUCCESS, data, null))
    }

    /**
     * Single write point for the cache LiveData, reached only from the main thread through the
     * callers above.
     */
    private fun cacheEnvelopeSetLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<String, DSEnvelopeException>) {
        cacheEnvelopeLiveDataWrapper.value = liveDataWrapper
    }

    // EnvelopeViewModel::fetchEnvelope() Methods
    fun fetchEnvelope(envelopeId: String) {
        fetchEnvelopeSetLiveDataWrapperLoading()

        envelopeRepository.fetchEnvelopeSingle(envelopeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { envelope ->
                    fetchEnvelopeSetLiveDataWrapperSuccessValue(envelope)
                },
                { e: Throwable ->
                    fetchEnvelopeSetLiveDataWrapperException(
                        DSEnvelopeException(
                            "401",
                            e.message
                        )
                    )
                }
            ).also { addDisposableToCompositeDisposable(it) }
    }


    /**
     * Like the other Loading helpers, this clears any earlier result or error before the new
     * request starts.
     */
    private fun fetchEnvelopeSetLiveDataWrapperLoading() {
        fetchEnvelopeSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.LOADING, null, null))
    }

    private fun fetchEnvelopeSetLiveDataWrapperException(exception: DSEnvelopeException) {
        fetchEnvelopeSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.ERROR, null, exception))
    }

    private fun fetchEnvelopeSetLiveDataWrapperSuccessValue(data: Envelope) {
        fetchEnvelopeSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.SUCCESS, data, null))
    }

    /**
     * Single write point for the fetch LiveData.
     */
    private fun fetchEnvelopeSetLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<Envelope, DSEnvelopeException>) {
        fetchEnvelopeLiveDataWrapper.value = liveDataWrapper
    }

    // EnvelopeViewModel::setRecipientSignature() Methods
    fun setRecipientSignature(envelopeId: String, recipientId: String, image: Bitmap) {
        // Posting LOADING before the upload starts lets an observer disable repeat submissions
        // until SUCCESS or ERROR arrives.
        setRecipientSignatureSetLiveDataWrapperLoading()
        // The repository returns a Completable, so subscribeWith takes a
        // DisposableCompletableObserver. subscribeWith returns that observer, which is the
        // Disposable registered below.
        envelopeRepository.setRecipientSignature(envelopeId, recipientId, image)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(
                object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        // Completion carries no value, so SUCCESS is posted with null data on a
                        // Unit-typed LiveData.
                        setRecipientSignatureSetLiveDataWrapperSuccessValue(null)
                    }

                    // DSEnvelopeException errors are published as they are. Any other Throwable is
                    // published as ERROR with no exception.
                    override fun onError(exception: Throwable) {
                        (exception as? DSEnvelopeException)?.let { e ->
                            setRecipientSignatureSetLiveDataWrapperException(e)
                        } ?: setRecipientSignatureSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.ERROR, null, null))
                    }
                }).also { addDisposableToCompositeDisposable(it) }
    }

    /**
     * Shares the Loading, Exception and Success pattern of the other operations but writes only
     * the signature LiveData.
     */
    private fun setRecipientSignatureSetLiveDataWrapperLoading() {
        setRecipientSignatureSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.LOADING, null, null))
    }

    private fun setRecipientSignatureSetLiveDataWrapperException(exception: DSEnvelopeException) {
        setRecipientSignatureSetLiveDataWrapperValue(
            LiveDataWrapper(
                ResourceStatus.ERROR,
                null,
                exception
            )
        )
    }

    /**
     * Takes Unit? so that onComplete can pass null.
     */
    private fun setRecipientSignatureSetLiveDataWrapperSuccessValue(data: Unit?) {
        setRecipientSignatureSetLiveDataWrapperValue(
            LiveDataWrapper(
                ResourceStatus.SUCCESS,
                data,
                null
            )
        )
    }

    private fun setRecipientSignatureSetLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<Unit, DSEnvelopeException>) {
        setRecipientSignatureLiveDataWrapper.value = liveDataWrapper
    }

    // EnvelopeViewModel::setRecipientInitials() Methods
    fun setRecipientInitials(envelopeId: String, recipientId: String, image: Bitmap) {
        // Same flow as setRecipientSignature, but it goes through the repository's initials call
        // and its own LiveData, so signature and initials uploads are tracked separately.
        setRecipientInitialsSetLiveDataWrapperLoading()
        envelopeRepository.setRecipientInitials(envelopeId, recipientId, image)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableCompletableObserver() {
                // SUCCESS is posted with null data, as for the signature upload.
                override fun onComplete() {
                    setRecipientInitialsSetLiveDataWrapperSuccessValue(null)
                }

                // As with the signature, DSEnvelopeException errors reach the LiveData as they are.
                // Other errors are posted as ERROR with no exception.
                override fun onError(exception: Throwable) {
                    (exception as? DSEnvelopeException)?.let { e ->
                        setRecipientInitialsSetLiveDataWrapperException(e)
                    } ?: setRecipientInitialsSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.ERROR, null, null))
                }
            }
            ).also { addDisposableToCompositeDisposable(it) }
    }

    private fun setRecipientInitialsSetLiveDataWrapperLoading() {
        setRecipientInitialsSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.LOADING, null, null))
    }

    private fun setRecipientInitialsSetLiveDataWrapperException(exception: DSEnvelopeException) {
        setRecipientInitialsSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.ERROR, null, exception))
    }

    private fun setRecipientInitialsSetLiveDataWrapperSuccessValue(data: Unit?) {
        setRecipientInitialsSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.SUCCESS, data, null))
    }

    /**
     * Single write point for the initials LiveData.
     */
    private fun setRecipientInitialsSetLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<Unit, DSEnvelopeException>) {
        setRecipientInitialsLiveDataWrapper.value = liveDataWrapper
    }

    // EnvelopeViewModel::getRecipientSignature() Methods
    fun getRecipientSignature(envelopeId: String, recipientId: String, typeDS: DSSignatureType) {
        // typeDS is never sent to the repository; it is only paired with the result. For example,
        // a call with type T that loads signature S posts SUCCESS with data Pair(T, S), so one
        // observer can handle both kinds of request.
        getRecipientSignatureSetLiveDataWrapperLoading()

        envelopeRepository.getRecipientSignature(envelopeId, recipientId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { signature ->
                    getRecipientSignatureSetLiveDataWrapperSuccessValue(Pair(typeDS, signature))
                }, { exception ->
                    getRecipientSignatureSetLiveDataWrapperException(exception as DSEnvelopeException)
                }).also { addDisposableToCompositeDisposable(it) }
    }

    /**
     * Clears the previous pair before a new lookup, so an observer never sees an old signature
     * under a new request.
     */
    private fun getRecipientSignatureSetLiveDataWrapperLoading() {
        getRecipientSignatureSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.LOADING, null, null))
    }

    private fun getRecipientSignatureSetLiveDataWrapperException(exception: DSEnvelopeException) {
        getRecipientSignatureSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.ERROR, null, exception))
    }

    private fun getRecipientSignatureSetLiveDataWrapperSuccessValue(data: Pair<DSSignatureType, UserSignature>) {
        getRecipientSignatureSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.SUCCESS, data, null))
    }

    /**
     * Writes the property named getRecipientDSSignatureLiveDataWrapper, whose name does not follow
     * this helper family's naming.
     */
    private fun getRecipientSignatureSetLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<Pair<DSSignatureType, UserSignature>, DSEnvelopeException>) {
        getRecipientDSSignatureLiveDataWrapper.value = liveDataWrapper
    }

    // EnvelopeViewModel::createEnvelopeFromTemplate() Methods
    fun createEnvelopeFromTemplate(templateId: String, envelope: DSEnvelope) {
        // Posted synchronously, so this method must also be called on the main thread.
        createEnvelopeFromTemplateSetLiveDataWrapperLoading()

        // This call creates a new EnvelopeRepository instead of using the envelopeRepository
        // field. On success it publishes the EnvelopeCreateResponse; on failure only the
        // Throwable's message is kept, inside a DSTemplateException.
        EnvelopeRepository().createEnvelopeFromTemplateSingle(templateId, envelope)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response: EnvelopeCreateResponse ->
                    createEnvelopeFromTemplateSetLiveDataWrapperSuccessValue(response)
                },
                { e: Throwable ->
                    createEnvelopeFromTemplateSetLiveDataWrapperException(
                        DSTemplateException(
                            e.message
                        )
                    )
                }
            ).also { addDisposableToCompositeDisposable(it) }
    }

    private fun createEnvelopeFromTemplateSetLiveDataWrapperLoading() {
        createEnvelopeFromTemplateSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.LOADING, null, null))
    }

    private fun createEnvelopeFromTemplateSetLiveDataWrapperException(exception: DSTemplateException) {
        createEnvelopeFromTemplateSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.ERROR, null, exception))
    }

    /**
     * Accepts a nullable response, although the success lambda above always passes the emitted
     * non-null value.
     */
    private fun createEnvelopeFromTemplateSetLiveDataWrapperSuccessValue(data: EnvelopeCreateResponse?) {
        createEnvelopeFromTemplateSetLiveDataWrapperValue(LiveDataWrapper(ResourceStatus.SUCCESS, data, null))
    }

    /**
     * Single write point for the template LiveData.
     */
    private fun createEnvelopeFromTemplateSetLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<EnvelopeCreateResponse, DSTemplateException>) {
        createEnvelopeFromTemplateLiveDataWrapper.value = liveDataWrapper
    }

    /**
     * Called when the ViewModel is cleared; it delegates to the handler so every subscription
     * registered here is released together.
     */
    override fun onCleared() {
        clearAllDisposables()
    }

    /**
     * Every operation passes the Disposable returned by subscribe or subscribeWith to this method,
     * so the handler holds all of them.
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        disposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        disposableHandler.clearAllDisposables()
    }

    /**
     * Returns the handler's Boolean result unchanged.
     */
    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return disposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }
}
