/*
 * Signs a user in from an auth code and records the session and user in local storage.
 * fetchAuthToken exchanges the code for tokens on the io thread, saves an AuthSession and requests
 * the user info. processUserInfo then runs on the main thread: it picks an account, builds the
 * DSUser, points the network config at that account's REST URL and keeps userInfo and newAuthUser
 * in fields. storeAuthUser later reads those fields, so it does nothing until processUserInfo has
 * run. Failures reach the observer through setLiveDataWrapperException, and success is reported
 * through the settings and disclosure requests that storeAuthUser starts.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.network.model.DSMNetworkConfig
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.AuthInfo
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.models.AuthSession
import com.dalvoza.androidsdk.domain.models.AuthUser
import com.dalvoza.androidsdk.domain.rest.model.Account
import com.dalvoza.androidsdk.domain.rest.model.UserInfo
import com.dalvoza.androidsdk.domain.rest.service.AccountService
import com.dalvoza.androidsdk.domain.rest.service.AuthenticationService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.dsmodels.DSAccount
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * ViewModel responsible for all authentication-related operations required for LoginActivity
 */
class LoginActivityViewModel(
    private val authenticationService: AuthenticationService,
    accountService: AccountService,
    sharedPreferences: DSISharedPreferences
) : BaseAuthenticationViewModel(accountService, sharedPreferences) {

    /**
     * Messages used for the DSAuthenticationException values that are reported to the observer.
     */
    companion object {
        const val ERROR_AUTHENTICATION_AUTHTOKEN_NULL = "Auth token is null"
        const val ERROR_AUTHENTICATION_AUTHTOKEN_RESPONSE_NULL = "AuthToken response is null"
        const val ERROR_AUTHENTICATION_USERINFO_RESPONSE_NULL = "UserInfo response is null"
        const val ERROR_AUTHENTICATION_LOGGED_IN_WITH_DIFFERENT_ACCOUNT = "Logged in with different account"
    }

    private val TAG: String = LoginActivityViewModel::class.java.simpleName

    /**
     * Created on first access; the getter and setLiveDataWrapperValue both go through this same
     * instance.
     */
    internal val userInfoLiveDataWrapper: MutableLiveData<LiveDataWrapper<DSUser, DSAuthenticationException>> by lazy {
        initUserInfoLiveDataWrapper()
    }

    /**
     * Set by processUserInfo and read by storeAuthUser; it stays set after a rejected login so
     * that clearCachedDataAndStoreAuthUser can still store it.
     */
    private var userInfo: UserInfo? = null
    private var newAuthUser: AuthUser? = null
    var isDialogShown: Boolean = false

    private fun initUserInfoLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSUser, DSAuthenticationException>> {
        return MutableLiveData()
    }

    fun getUserInfoLiveDataWrapper(): MutableLiveData<LiveDataWrapper<DSUser, DSAuthenticationException>> {
        return userInfoLiveDataWrapper
    }

    /**
     * Fetches UserInfo and AuthToken with provided authCode
     *
     * @param authCode Auth Code for fetching authtoken
     */
    fun fetchAuthToken(context: Context, authCode: String, userAccountId: String? = null) {
        // Cancels any earlier login chain first, so a result from an older auth code can't reach
        // the observer after a new request starts.
        clearAllDisposables()
        val disposable = authenticationService.getAuthTokenObservable(authCode)
            .doOnNext { authTokenResponse ->
                // This runs on the io thread: the error goes to the subscriber, which posts it on
                // the main thread, and the flow stops here.
                if (TextUtils.isEmpty(authTokenResponse.access_token)) {
                    throw DSAuthenticationException(ERROR_AUTHENTICATION_AUTHTOKEN_NULL)
                }

                // The session is saved before the user info request, so the AuthInfo.authSession
                // lookup in processUserInfo can find it.
                val authSession = AuthSession(
                    authTokenResponse.access_token, authTokenResponse.refresh_token,
                    AuthUtils.getNormalizedExpiryTime(authTokenResponse.expires_in), null
                )
                AuthUtils.setAuthSession(authSession)
            }
            .flatMap { authTokenResponse ->
                authenticationService.getUserInfoObservable(
                    authTokenResponse.access_token
                )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { userInfo -> processUserInfo(context, userInfo, userAccountId) }
            ) { throwable ->
                DSMLog.e(TAG, throwable)
                // Every failure, including the empty-token check, is rewrapped with only its
                // message kept.
                setLiveDataWrapperException(DSAuthenticationException(throwable.message))
            }
        addDisposableToCompositeDisposable(disposable)
    }

    private fun processUserInfo(context: Context, userInfo: UserInfo, userAccountId: String? = null) {
        this.userInfo = userInfo
        // Prefer the requested account, fall back to the default accounts
        var defaultAccounts: List<Account> = emptyList()
        // Example: with accounts A (default) and B, an id of "B" selects B, while "C" matches
        // nothing and falls back to A. The match here is case-sensitive.
        if (userAccountId != null) {
            defaultAccounts = userInfo.accounts.filter { it.account_id.equals(userAccountId) }
        }
        if (defaultAccounts.isEmpty()) {
            defaultAccounts = userInfo.accounts.filter { it.is_default }
        }
        // If no account is marked default, the first account is used, or null if the user has
        // none.
        val account: Account? = if (!defaultAccounts.isNullOrEmpty()) {
            defaultAccounts[0]
        } else {
            DSMLog.d(TAG, "There is no default account")
            userInfo.accounts.firstOrNull()
        }

        // Built from the filtered accounts only, so in the first-account fallback the list is
        // empty.
        val accountList = defaultAccounts.map {
            DSAccount(
                name = it.account_name,
                accountId = it.account_id,
                isDefault = it.is_default
            )
        }
        val dsUser: DSUser = DSUser(
            userId = userInfo.sub,
            name = userInfo.name,
            email = userInfo.email,
            accountId = account?.account_id ?: "",
            accounts = accountList
        )
        // Set baseURL and site with selected Account
        account?.base_uri?.let {
            // Example: a base_uri of U sets the site to U and the REST base URL to "U/restapi/",
            // while the account server URL is kept.
            DSMCore.getInstance().telemetryDelegate.site = it
            DSMCore.getInstance().networkConfig = DSMNetworkConfig(
                DSMCore.getInstance().networkConfig.accountServerBaseUrl,
                "$it/restapi/"
            )
        }

        // If there is no current session, it falls back to the session of the stored AuthUser.
        var authSession: AuthSession? = AuthInfo.authSession
        if (authSession == null) authSession = AuthUtils.getAuthUser().authSession

        newAuthUser =
            AuthUser(dsUser, authSession, account?.base_uri?.let { "$it/restapi/" } ?: "")

        // AuthUtils.getAuthUser throws DSAuthenticationException when no user is stored, and that
        // case is treated as a first login. Account ids are compared ignoring case.
        try {
            val authUser = AuthUtils.getAuthUser()

            // AuthUser accountId does not match with selected Account - it is not allowed
            if (!newAuthUser?.user?.accountId.equals(authUser.user.accountId, true)) {
                DSMLog.e(TAG, ERROR_AUTHENTICATION_LOGGED_IN_WITH_DIFFERENT_ACCOUNT)
                setLiveDataWrapperException(DSAuthenticationException(ERROR_AUTHENTICATION_LOGGED_IN_WITH_DIFFERENT_ACCOUNT))
                // Returns without storing anything, so the caller can decide whether to call
                // clearCachedDataAndStoreAuthUser.
                return
            }
        } catch (ex: DSAuthenticationException) {
            // No stored AuthUser to compare with
        }

        // Store the new AuthUser
        storeAuthUser(context)
    }

    fun clearCachedDataAndStoreAuthUser(context: Context) {
        if (DSMDomain.getInstance().docusignDb != null) {
            // The database clear runs on the io thread. The cached user data is cleared and the
            // user stored only after it succeeds, back on the main thread.
            val disposable = Completable.fromCallable {
                DSMDomain.getInstance().docusignDb?.clearAllData()
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    AuthUtils.clearCachedUserData()
                    storeAuthUser(context)
                }) { throwable ->
                    DSMLog.e(TAG, throwable)
                    setLiveDataWrapperException(DSAuthenticationException(throwable.message))
                }
            addDisposableToCompositeDisposable(disposable)
        } else {
            // With no database, only the secure store is cleared, synchronously, before storing.
            DSMCore.getInstance().secureStore?.clearData()
            storeAuthUser(context)
        }
    }

    private fun storeAuthUser(context: Context) {
        val userInfo = this.userInfo
        val newAuthUser = this.newAuthUser
        // Skipped silently if processUserInfo has not yet filled both fields.
        if (userInfo != null && newAuthUser != null) {
            try {
                AuthUtils.setUserInfoAndAuthUser(context, newAuthUser, userInfo)
            } catch (e: DSAuthenticationException) {
                setLiveDataWrapperException(e)
                return
            }
            // Settings and the consumer disclosure are requested only after the AuthUser was
            // stored without an exception.
            getSettings(newAuthUser.user)
            getConsumerDisclosure(newAuthUser.user)
        }
    }

    /**
     * Posts the given LiveDataWrapper to [userInfoLiveDataWrapper]
     *
     * @param liveDataWrapper LiveDataWrapper of type DSUser
     */
    override fun setLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<DSUser, DSAuthenticationException>) {
        // setValue must run on the main thread. Every result path here is observed on the main
        // thread.
        userInfoLiveDataWrapper.setValue(liveDataWrapper)
    }
}
