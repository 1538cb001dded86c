/*
 * Switches the signed-in session to another account. switchAccount builds a user from the stored
 * user info and the chosen account. It stores that user as the auth user, copies the account id
 * and name into the core singleton, then requests settings and consumer disclosure for that user.
 * Results and errors go out through switchAccountLiveDataWrapper. clearCachedData first wipes the
 * local database on an IO thread when one exists, then switches to newAccount on the main thread,
 * so newAccount must be set before that call or no switch happens.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.AuthInfo
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.models.AuthUser
import com.dalvoza.androidsdk.domain.rest.model.Account
import com.dalvoza.androidsdk.domain.rest.service.AccountService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.dsmodels.DSAccount
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SwitchAccountActivityViewModel(
    accountService: AccountService,
    sharedPreferences: DSISharedPreferences
) : BaseAuthenticationViewModel(accountService, sharedPreferences) {

    private val TAG = SwitchAccountActivityViewModel::class.java.simpleName
    /**
     * Created on first access; every later read returns that same LiveData instance.
     */
    internal val switchAccountLiveDataWrapper
            by lazy { initSwitchAccountLiveDataWrapper() }
    private fun initSwitchAccountLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSUser,
            DSAuthenticationException>> {
        return MutableLiveData<LiveDataWrapper<DSUser, DSAuthenticationException>>()
    }

    fun getSwitchAccountLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSUser, DSAuthenticationException>> =
        switchAccountLiveDataWrapper

    /**
     * Target account read by clearCachedData; if it is still null, that path ends without
     * switching and without posting any value.
     */
    var newAccount: Account? = null

    internal fun switchAccount(context: Context, account: Account) {
        clearAllDisposables()
        setLiveDataWrapperLoading()

        // When no user info is stored, the elvis branch below publishes an exception instead of
        // switching.
        AuthUtils.getUserInfo(context)?.let {
            // Every account from the user info is kept on the new user, while only the selected
            // account's id becomes the current one.
            val dsUserAccounts = it.accounts
                .map { account -> DSAccount(account.account_name, account.account_id, account.is_default) }

            val dsUser = DSUser(it.sub, it.name, it.email, account.account_id, dsUserAccounts)
            val baseUrlWithRestApiPath = DSMUtils.appendRestApiPathToBaseUrl(account.base_uri)

            // Reuses the session held in AuthInfo and falls back to the current auth user's
            // session, so the existing login session carries over to the new account.
            val authUser = AuthUser(dsUser, AuthInfo.authSession
                    ?: AuthUtils.getAuthUser().authSession, baseUrlWithRestApiPath)

            // If storing the auth user throws, the exception is published and settings and
            // disclosure are never requested.
            try {
                AuthUtils.setAuthUser(authUser)
                // Read back through AuthUtils after setAuthUser, so the core singleton reflects
                // the user just stored.
                DSMCore.getInstance().accountId = AuthUtils.getAccountId()
                DSMCore.getInstance().accountName = AuthUtils.getAccountName()
            } catch (e: DSAuthenticationException) {
                setLiveDataWrapperException(e)
                return
            }

            getSettings(dsUser)
            getConsumerDisclosure(dsUser)

        } ?: setLiveDataWrapperException(DSAuthenticationException("User Info null, no account data to read"))
    }

    override fun setLiveDataWrapperValue(dsUserLiveDataWrapper: LiveDataWrapper<DSUser, DSAuthenticationException>) {
        switchAccountLiveDataWrapper.value = dsUserLiveDataWrapper
    }

    internal fun clearCachedData(context: Context) {
        // The database is cleared only when present; otherwise the switch runs at once on the
        // calling thread.
        if (DSMDomain.getInstance().docusignDb != null) {
            val disposable = Completable.fromCallable {
                DSMDomain.getInstance().docusignDb?.clearAllData()
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Runs on the main thread once the clear completes, so the LiveData writes
                        // inside switchAccount happen there.
                        switchAccount(context)
                    }, { throwable ->
                        setLiveDataWrapperException(DSAuthenticationException(throwable.message ?: "Failed to clear cached data"))
                    })
            // Kept in the composite so it is disposed along with the other subscriptions.
            addDisposableToCompositeDisposable(disposable)
        } else {
            switchAccount(context)
        }
    }

    /**
     * Does nothing when newAccount is null.
     */
    private fun switchAccount(context: Context) {
        newAccount?.let {
            switchAccount(context, it)
        }
    }
}
