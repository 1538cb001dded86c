/*
 * Handles the account settings result that arrives during login, as an RxJava SingleObserver.
 * onSubscribe registers the subscription with the delegate's composite disposable, and each
 * terminal callback removes it again. On success the settings are saved, and then either the user
 * signature fetch is chained through the delegate or the listeners are told that login is done. On
 * failure the session is logged out and both listeners get an error.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.listeners.DSGetAccountSettingsListener
import com.dalvoza.androidsdk.listeners.DSLogoutListener
import com.dalvoza.esign.model.AccountSettingsInformation

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import kotlin.jvm.internal.Ref

/**
 * Dedicated observer for isolating account level settings retrieval
 */
internal class AccountSettingsObserver(private val context: Context,
                                       private val delegate: DSAuthenticationDelegate,
                                       private val listener: DSAuthenticationListener?,
                                       private val settingsListener: DSGetAccountSettingsListener?,
                                       private val user: Ref.ObjectRef<DSUser>) :
    SingleObserver<AccountSettingsInformation> {

    /**
     * Set in onSubscribe. If no subscription was delivered it stays null, and nothing is removed
     * from the composite.
     */
    var settingsDisposable: Disposable? = null

    override fun onSuccess(accountSettingInformation: AccountSettingsInformation) {
        DSISharedPreferences(context).storeAccountSettingsValues(accountSettingInformation)
        // A fresh preferences instance is read after the store above, so the flag comes from the
        // settings just saved. When the flag is on, completion is handed to getUserSignature with
        // both listeners, and neither listener is notified here.
        if (DSISharedPreferences(context).enablePreConfiguredSignatureInOfflineSigning) {
            // Fetch user signature
            delegate.getUserSignature(listener, settingsListener)
        } else {
            // user.element is read now, not at construction, so it holds whatever the caller put
            // into the reference by this time.
            listener?.onSuccess(user.element)
            settingsListener?.onSuccess()
        }

        val disposable = settingsDisposable
        if (disposable != null) {
            delegate.removeDisposableFromCompositeDisposable(disposable)
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        settingsDisposable = disposable
        delegate.addDisposableToCompositeDisposable(disposable)
    }

    override fun onError(exception: Throwable) {
        DSMLog.e(DSAuthenticationDelegate.TAG, "Failed to load settings as part of login", exception)
        // Logout is attempted only when an authentication listener exists. It is not awaited and
        // its outcome is only logged, so the errors below are reported straight away.
        if(listener != null) {
            // Force logout
            delegate.logout(context, false, object : DSLogoutListener {
                override fun onSuccess() {
                    DSMLog.d(DSAuthenticationDelegate.TAG, "Logged back out successfully")
                }

                override fun onError(exception: DSAuthenticationException) {
                    DSMLog.e(DSAuthenticationDelegate.TAG, "Unable to log back out")
                }
            })
        }

        listener?.onError(DSAuthenticationException("Failed to load settings as part of login ${exception.message}"))
        settingsListener?.onError("Failed to load settings as part of login ${exception.message}")

        val disposable = settingsDisposable
        if (disposable != null) {
            delegate.removeDisposableFromCompositeDisposable(disposable)
        }
    }
}
