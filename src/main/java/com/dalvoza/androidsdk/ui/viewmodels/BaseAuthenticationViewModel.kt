/*
 * Loads account settings for a signed-in user and decides when to publish that user as the
 * authentication result. Once the settings are stored, the user is published either right away or
 * after the default signature and initials images have been saved to the secure store. Every
 * subscription is added to the composite disposable inherited from BaseViewModel, so clearing the
 * view model releases pending requests. A failed settings request publishes a
 * DSAuthenticationException, but a failed signature download still publishes the user as a
 * success. Fetching the consumer disclosure runs on its own and only writes to the database.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.db.repository.ConsumerDisclosureRepository
import com.dalvoza.androidsdk.domain.rest.service.AccountService
import com.dalvoza.androidsdk.domain.rest.service.UserSignatureService
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * Stays abstract because it does not implement setLiveDataWrapperValue; each subclass picks the
 * LiveData that receives the user or the exception.
 */
abstract class BaseAuthenticationViewModel(
    private val accountService: AccountService, private val sharedPreferences: DSISharedPreferences
) : BaseViewModel<DSUser, DSAuthenticationException>(), IDisposableHandler {

    companion object {
        private const val TAG = "BaseAuthenticationViewModel"
    }

    /**
     * It is mutable and internal, so code in the same module can swap the service before
     * getUserSignature reads it.
     */
    internal var userSignatureService: UserSignatureService = UserSignatureService()

    /**
     * Results are observed on the main thread, so the live data is set from the UI thread. The
     * flag is read from a new DSISharedPreferences built on the core context, not from the
     * injected sharedPreferences.
     */
    internal fun getSettings(user: DSUser) {
        try {
            val disposable: Disposable =
                accountService.getAccountSettings(user.accountId)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ information ->
                        sharedPreferences.storeAccountSettingsValues(information)
                        // If pre-configured signature enabled then fetch user's pre-configured
                        // signature
                        val dsis =
                            DSISharedPreferences(DSMCore.getInstance().context)
                        // When the flag is set, success is published only after the signature
                        // chain finishes or fails.
                        if (dsis.enablePreConfiguredSignatureInOfflineSigning) {
                            getUserSignature(user)
                        } else {
                            setLiveDataWrapperSuccessValue(user)
                        }
                    },
                        { e: Throwable ->
                            DSMLog.e(TAG, "Error in GetSettings: ${e.message}")
                            setLiveDataWrapperException(DSAuthenticationException(errorMsg = e.message))
                        })

            addDisposableToCompositeDisposable(disposable)
        } catch (e: DSAuthenticationException) {
            DSMLog.e(TAG, "Error in GetSettings: ${e.message}")
            setLiveDataWrapperException(DSAuthenticationException(errorMsg = e.message))
        }
    }

    private fun getUserSignature(user: DSUser) {
        // The user's signatures are fetched first, and the first one whose isDefault equals the
        // string "true" is used. If there is no such signature, the chain ends in onError instead
        // of onSuccess, and the user is still published.
        userSignatureService.getUserSignatures(user.accountId, user.userId).flatMap { userSignaturesInformation ->
                userSignaturesInformation.userSignatures?.filter {
                    it.isDefault == "true"
                }?.firstOrNull()?.let { userSignature ->
                    userSignatureService.getUserSignatureImage(
                        user.accountId, user.userId, "signature_image", userSignature.signatureId
                    )
                        .flatMap {
                            // The signature image is stored under "UserSignature" before the
                            // initials are requested. Only the initials response reaches
                            // onSuccess.
                            val secureStore = DSMCore.getInstance().secureStore
                            it.bytes()?.let { byteArray ->
                                secureStore?.setData("UserSignature", byteArray)
                            }
                            userSignatureService.getUserSignatureImage(
                                user.accountId,
                                user.userId,
                                "initials_image",
                                userSignature.signatureId
                            )
                        }.subscribeOn(
                            Schedulers.io()
                        ).observeOn(Schedulers.trampoline())
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<ResponseBody> {

                // Holds this subscription's own disposable so that it can be removed from the
                // composite once the chain ends.
                var userSignatureDisposable: Disposable? = null
                override fun onSuccess(responseBody: ResponseBody) {
                    userSignatureDisposable?.let {
                        removeDisposableFromCompositeDisposable(it)
                    }

                    val secureStore = DSMCore.getInstance().secureStore
                    responseBody.bytes()?.let {
                        secureStore?.setData("UserInitials", it)
                    }
                    setLiveDataWrapperSuccessValue(user)
                }

                override fun onSubscribe(disposable: Disposable) {
                    userSignatureDisposable = disposable
                    addDisposableToCompositeDisposable(disposable)
                }

                // A signature failure is logged at debug level and the user is published as a
                // success anyway, so login does not depend on the signature images.
                override fun onError(exception: Throwable) {
                    userSignatureDisposable?.let {
                        removeDisposableFromCompositeDisposable(it)
                    }
                    DSMLog.d(TAG, exception.message.orEmpty(), exception)
                    setLiveDataWrapperSuccessValue(user)
                }
            })

    }

    /**
     * There is no observeOn, so the disclosure is saved on the io thread. Failures are only
     * logged, and the live data is never set from here.
     */
    internal fun getConsumerDisclosure(user: DSUser) {

        try {
            val disposable = accountService.getAccountConsumerDisclosure(user.accountId)
                .subscribeOn(Schedulers.io()).subscribe({ disclosure ->
                    val consumerDisclosureRepository = ConsumerDisclosureRepository()
                    consumerDisclosureRepository.saveConsumerDisclosureToDb(disclosure)
                }) { e: Throwable ->
                    DSMLog.e(
                        TAG, "exception in fetching consumer disclosure ${e.message}", e
                    )
                }
            addDisposableToCompositeDisposable(disposable)
        } catch (e: DSAuthenticationException) {
            DSMLog.e(
                TAG, "exception in fetching consumer disclosure ${e.message}", e
            )
        }
    }
}
