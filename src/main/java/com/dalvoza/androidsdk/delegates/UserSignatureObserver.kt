/*
 * Receives a user signature image response. On success the body bytes go into the secure store. On
 * either outcome, both listeners are told login succeeded with the referenced user, so a failed
 * download never fails login. The subscription is tracked in the delegate's composite disposable
 * from onSubscribe until a terminal callback.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.listeners.DSGetAccountSettingsListener

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import kotlin.jvm.internal.Ref

import okhttp3.ResponseBody

/**
 * Dedicated observer for isolating user signature and initial data is fetched
 */
internal class UserSignatureObserver(private val listener: DSAuthenticationListener?,
                                     private val user: Ref.ObjectRef<DSUser>,
                                     private val settingsListener: DSGetAccountSettingsListener?,
                                     private val delegate: DSAuthenticationDelegate) :
    SingleObserver<ResponseBody> {

    var userSignatureDisposable: Disposable? = null

    override fun onSuccess(responseBody: ResponseBody) {

        // Add images to secure store
        val secureStore = DSMCore.getInstance().secureStore
        // bytes() reads the whole body into memory. The data is stored under the "UserInitials"
        // key only when a secure store is configured, yet the listeners are notified either way.
        val bytes = responseBody.bytes()
        secureStore?.setData("UserInitials", bytes)
        listener?.onSuccess(user.element)
        settingsListener?.onSuccess()
        userSignatureDisposable?.let {
            delegate.removeDisposableFromCompositeDisposable(it)
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        userSignatureDisposable = disposable
        delegate.addDisposableToCompositeDisposable(disposable)
    }

    override fun onError(exception: Throwable) {
        // Error case we just won't have the images available to sign with
        DSMLog.d(DSAuthenticationDelegate.TAG, exception)
        // Notifies the same listeners as onSuccess, so callers cannot tell the two outcomes apart.
        listener?.onSuccess(user.element)
        settingsListener?.onSuccess()
        userSignatureDisposable?.let {
            delegate.removeDisposableFromCompositeDisposable(it)
        }
    }
}
