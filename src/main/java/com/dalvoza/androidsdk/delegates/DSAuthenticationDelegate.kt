package com.dalvoza.androidsdk.delegates

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dalvoza.androidsdk.DSEnvironment
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.network.model.DSMNetworkConfig
import com.dalvoza.androidsdk.core.telemetry.models.Status
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.disposables.IDisposableHandler
import com.dalvoza.androidsdk.domain.AuthInfo
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.models.AuthSession
import com.dalvoza.androidsdk.domain.models.AuthUser
import com.dalvoza.androidsdk.domain.rest.model.Account
import com.dalvoza.androidsdk.domain.rest.model.UserInfo
import com.dalvoza.androidsdk.domain.rest.service.AccountService
import com.dalvoza.androidsdk.domain.rest.service.AuthenticationService
import com.dalvoza.androidsdk.domain.rest.service.LegacyAuthenticationService
import com.dalvoza.androidsdk.domain.rest.service.UserSignatureService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.dsmodels.DSAccount
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.listeners.DSGetAccountSettingsListener
import com.dalvoza.androidsdk.listeners.DSGetConsumerDisclosureListener
import com.dalvoza.androidsdk.listeners.DSLogoutListener
import com.dalvoza.androidsdk.ui.activities.LoginActivity
import com.dalvoza.androidsdk.ui.activities.SwitchAccountActivity
import com.dalvoza.androidsdk.util.Utils
import com.dalvoza.esign.model.LoginAccount
import com.dalvoza.esign.model.LoginInformation
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

/**
 * Delegate class for performing authentication and authorization using Docusign.
 * This class performs the following four actions:
 * 1. Determines if an authentication/authorization is required.
 * 2. If required, it will launch a login UI for the end user to authenticate and authorize.
 * 3. Upon successful authentication, it requests user, account, and site information.
 * 4. To keep these values persisted for the current session and for subsequent sessions until the user
 *    explicitly logs out, it will store the credentials.
 *
 * Once authentication/authorization is successfully completed, the user will be allowed to work with the DocuSign SDK.
 */
class DSAuthenticationDelegate : DSBaseDelegate(), IDisposableHandler {

    /**
     * The setter mirrors the listener into DSMDomain so that components outside this delegate
     * notify the same listener.
     */
    var authenticationListener: DSAuthenticationListener? = null
        set(authListener) {
            field = authListener
            DSMDomain.getInstance().authenticationListener = field
        }

    /**
     * The setter is private; the value is set only in init and mirrored into DSMDomain.
     */
    internal var proxyAuthenticationListener: DSAuthenticationListener? = null
        private set(authListener) {
            field = authListener
            DSMDomain.getInstance().proxyAuthenticationListener = field
        }

    private val compositeDisposableHandler = CompositeDisposableHandler()

    companion object {
        internal val TAG: String = DSAuthenticationDelegate::class.java.simpleName
    }

    /**
     * The proxy is installed once per instance. All login paths report through it, so telemetry
     * and disposable cleanup run for every success and error.
     */
    init {
        /*
         * proxyAuthenticationListener will be added in order to perform some common functions required to be executed
         * after getting the result of authentication/authorization. For example, informing authentication duration
         * with telemetry and terminating un-required operations.
         * The listener will also inform the end user about the current authorization status.
         */
        proxyAuthenticationListener = object : DSAuthenticationListener {
            // Every pending disposable in this delegate is cleared first, including any from other
            // in-flight calls, before telemetry is cached and the caller is notified.
            override fun onSuccess(user: DSUser) {
                /*
                 * Terminate all disposables currently running as those might be operations related to authorization.
                 * Ex: polling related network operations or storing user information.
                 */
                clearAllDisposables()

                // The listener is read once here, so the same instance that was current when the
                // result arrived receives the callback.
                val authenticationListener = authenticationListener
                val telemetryMap = HashMap<String, String>()
                // AuthUtils.getAuthUser() throws when no user is stored. A null result simply omits
                // time_to_live.
                val authUser: AuthUser? = try {
                    AuthUtils.getAuthUser()
                } catch (_: Exception) {
                    null
                }
                /*
                 * Update telemetry map with existing telemetry data about user authentication.
                 */
                telemetryMap["auth_success"] = Status.YES.state
                // time_to_live is the remaining token life in whole seconds, for example an expiry
                // 90,500 ms ahead gives "90". It is omitted when the token has already expired.
                authUser?.authSession?.accessTokenExpiryTime?.run {
                    if (this > System.currentTimeMillis()) {
                        telemetryMap["time_to_live"] =
                            ((this - System.currentTimeMillis()) / 1000).toString()
                    }
                }
                telemetryMap["called_user_info_api"] = Status.YES.state
                telemetryMap["clear_cache_flag"] =
                    if (DocuSign.getInstance().clearCachedData) Status.YES.state else Status.NO.state
                DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(
                    TelemetryEventCategory.AUTHENTICATION.category,
                    TelemetryEventCategory.AUTHENTICATION.event,
                    telemetryMap
                )
                /*
                 * Inform the registered authentication listener of login status.
                 */
                authenticationListener?.onSuccess(user)
            }

            override fun onError(exception: DSAuthenticationException) {
                /*
                 * Terminate all disposables currently running as those might be operations related to authorization.
                 * Ex: polling related network operations or storing user information.
                 */
                clearAllDisposables()

                val authenticationListener = authenticationListener
                val telemetryMap = HashMap<String, String>()
                /*
                 * Update telemetry map with existing telemetry data about authentication failure.
                 */
                telemetryMap["auth_success"] = Status.NO.state
                telemetryMap["clear_cache_flag"] =
                    if (DocuSign.getInstance().clearCachedData) Status.YES.state else Status.NO.state
                // A null message is recorded as an empty string so the map stays String-to-String.
                telemetryMap["error_reason"] = exception.message ?: ""
                DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(
                    TelemetryEventCategory.AUTHENTICATION.category,
                    TelemetryEventCategory.AUTHENTICATION.event,
                    telemetryMap
                )
                /*
                 * Inform the registered authentication listener of login status.
                 */
                authenticationListener?.onError(exception)
            }
        }
    }

    /**
     * Logging into using Docusign's advanced authentication and authorization. Sign in with DocuSign will launch
     * a UI for the end-user to authenticate and authorize the current app's access requests within the DocuSign
     * system.
     * @param requestCode the request code that was used when starting login activity
     * @param context context of the calling activity
     * @param listener an instance of authentication listener
     */
    @JvmOverloads
    fun login(
        requestCode: Int,
        context: Context,
        listener: DSAuthenticationListener?,
        email: String? = null,
        userAccountId: String? = null
    ) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )
        /*
         * Update the shared preference for late usage.
         */
        val dsiSharedPreferences = DSISharedPreferences(context)
        dsiSharedPreferences.isAuthNeeded = true
        // AuthInfo.tokenExpiryOffset is shared state. Whichever login entry point ran last
        // determines the value: this flow sets 1800000L, the access-token flow sets 60000L.
        AuthInfo.tokenExpiryOffset = 1800000L
        /*
         * Check if the necessary user authentication and user information is present in the shared preference storage.
         */
        try {
            // The listener is registered before the session check, so even the early-success path
            // below reaches it through the proxy.
            authenticationListener = listener
            /*
             * If user is already authenticated then don't start the login activity.
             */
            val authUser = AuthUtils.getAuthUser()
            // An existing valid session short-circuits the login UI. The client id and redirect
            // URI checks below are therefore not needed in that case.
            if (AuthUtils.hasValidAndActiveSession(authUser)) {
                proxyAuthenticationListener?.onSuccess(authUser.user)
                return
            }
        } catch (ex: DSAuthenticationException) {
            /*
             * User is not authenticated or authorized yet, inform the logger about the same and continue with the login.
             */
            DSMLog.e(TAG, "No logged in user or invalid access token")
        }
        /*
         * If the SDK is not already authorized or authenticated, and the Client Id or the redirect URI is not present,
         * throw error and exit process.
         */
        if (DocuSign.getInstance().oauthClientId.isNullOrEmpty() || DocuSign.getInstance().redirectUri.isNullOrEmpty()) {
            val exception = DSAuthenticationException("Client ID and Redirect URI cannot be null.")
            DSMLog.e(TAG, "Cannot start login activity without client id and redirect URI", exception)
            proxyAuthenticationListener?.onError(exception)
            return
        }

        // If the integrator key matches the client id, a client secret is required to start the login activity.
        val integratorKey = DocuSign.getInstance().integratorKey
        // The client id comparison ignores case. A client secret is demanded only when the
        // integrator key and client id are the same.
        if (!integratorKey.isNullOrEmpty() &&
            integratorKey.equals(DocuSign.getInstance().oauthClientId, true) &&
            DocuSign.getInstance().clientSecret.isNullOrEmpty()
        ) {
            val exception = DSAuthenticationException("Client Secret cannot be null.")
            DSMLog.e(TAG, "Cannot start login activity without client secret", exception)
            proxyAuthenticationListener?.onError(exception)
            return
        }

        // The extra keys "email" and "userAccountID" must match the names LoginActivity reads.
        // Null values are put as null extras.
        val loginIntent = Intent(context, LoginActivity::class.java)
            .putExtra("email", email)
            .putExtra("userAccountID", userAccountId)
        // If the context belongs to an Activity, start the activity and pass the request code.
        if (context is Activity) {
            // A result with requestCode can come back only when the context is an Activity.
            // Otherwise the activity is started without a result, in a new task as a context
            // outside an Activity requires.
            context.startActivityForResult(loginIntent, requestCode)
        } else {
            context.startActivity(loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    /**
     * Log in using credentials of a Docusign account. It is the caller's responsibility to ensure the correctness
     * of the input parameters. Once local authorization is completed upon successful authentication, the user
     * and account information is stored.
     * @param email is the email address associated with the user that is trying to authenticate.
     * @param password is the password that is used to login with the email address.
     * @param host is the hostname that is used as part of the API calls. Hostname should not include http, https, or
     * any other parts of the full url but should only be everything up and including the .com. For instance, for US,
     * demo environment the host will be www.docusign.net, for US, production environment the host will be
     * www.dalvoza.com, etc. There is a list provided here for some of the environments:
     * demo US: www.docusign.net
     * prod US: www.dalvoza.com
     * demo EU: eu.docusign.net
     * prod EU: eu.dalvoza.com
     * @param expiresIn represents the number of seconds after which the auth token will expire.
     * @param context context of the calling activity
     * @param listener an instance of authentication listener
     * @param userAccountId is the accountId associated with the current user. This is an optional field that if not
     * provided will represent the user's default account.
     */
    internal fun login(
        email: String,
        password: String,
        host: String,
        expiresIn: Int?,
        context: Context,
        listener: DSAuthenticationListener?,
        userAccountId: String? = null
    ) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )
        /*
         * Update the shared preference for late usage.
         */
        DSISharedPreferences(context).isAuthNeeded = true
        AuthInfo.tokenExpiryOffset = 1800000L
        /*
         * Check if the necessary user authentication and user information is present in the shared preference storage.
         */
        val dsEnvironment = Utils.getSite(host)
        try {
            authenticationListener = listener
            val authUser = AuthUtils.getAuthUser()
            /*
             * Update the site for telemetry.
             */
            dsEnvironment?.run { DocuSign.getInstance().telemetryDelegate.site = this }
            /*
             * If user is already authenticated then proceed.
             */
            if (AuthUtils.hasValidAndActiveSession(authUser)) {
                // An existing session counts as the same login only when the emails match ignoring
                // case. A different user is rejected instead of being replaced.
                if (authUser.user.email.equals(email, true)) {
                    proxyAuthenticationListener?.onSuccess(authUser.user)
                } else {
                    proxyAuthenticationListener?.onError(
                        DSAuthenticationException(
                            "There is already a different user logged in."
                        )
                    )
                }
                return
            }
        } catch (ex: DSAuthenticationException) {
            /*
             * User is not authenticated or authorized yet, inform the logger about the same and continue with the login.
             */
            DSMLog.e(TAG, "No logged in user or invalid access token")
        }
        /*
         * If a new user is attempting to log in, log the current site.
         */
        dsEnvironment?.run { DocuSign.getInstance().telemetryDelegate.site = this }
        val legacyAuthService = LegacyAuthenticationService()
        try {
            // The network call runs on the io thread. Both callbacks run on the main thread, where
            // storing and listener calls happen.
            val disposable = legacyAuthService
                .login(
                    email = email,
                    password = password,
                    host = host
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { authentication ->
                        try {
                            val authUser =
                                processLegacyUserInfo(
                                    authentication,
                                    expiresIn,
                                    userAccountId
                                )
                            // loginAccounts is passed with a null userInfo, which routes storing
                            // through storeAuthUserForApi.
                            checkForPreviousUserInfo(context, authUser, null, authentication.loginAccounts, proxyAuthenticationListener)
                        } catch (e: DSAuthenticationException) {
                            DSMLog.e(TAG, "Error logging in with legacy methodology")
                            proxyAuthenticationListener?.onError(e)
                        }
                    },
                    {
                        proxyAuthenticationListener?.onError(
                            DSAuthenticationException(
                                it.message
                            )
                        )
                    }
                )
            // The disposable is registered so the proxy's clearAllDisposables can cancel it when
            // any login result is delivered.
            addDisposableToCompositeDisposable(disposable)
        } catch (exception: Exception) {
            DSMLog.e(TAG, "Error logging in with legacy methodology", exception)
            proxyAuthenticationListener?.onError(DSAuthenticationException(exception.message))
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    /**
     * The legacy accounts are converted into a UserInfo so both login flows store the same shape.
     * The listener succeeds only after the account settings finish when they are enabled.
     */
    private fun storeAuthUserForApi(
        context: Context,
        authUser: AuthUser,
        loginAccounts: List<LoginAccount>,
        listener: DSAuthenticationListener?
    ) {
        try {
            AuthUtils.setUserInfoAndAuthUser(
                context,
                authUser,
                getUserInfoFromLegacyUserInfo(authUser, loginAccounts)
            )
        } catch (exception: DSAuthenticationException) {
            listener?.onError(exception)
            return
        }
        // Get consumer disclosure for the user
        if (DSISharedPreferences(context).includeConsumerDisclosureWhileLogin) {
            // The disclosure is fetched without a listener, so its result or failure never affects
            // the login outcome.
            getConsumerDisclosure(context)
        }

        if (DSISharedPreferences(context).includeAccountSettingsWhileLogin) {
            getAccountSettings(context, listener)
        } else {
            listener?.onSuccess(authUser.user)
        }
    }

    /**
     * Submit the access token and retrieve user information from the API to finish the login process.
     * @param accessToken access token to be used for authentication
     * @param refreshToken refresh token to be used for refreshing auth token
     * @param expiresIn represents the number of seconds after which the auth token will expire.
     * @param listener an instance of authentication listener
     * @param context context of the calling activity
     * @param userAccountId is the accountId associated with the current user. This is an optional field that if not
     * provided will represent the user's default account.
     */
    fun login(
        accessToken: String,
        refreshToken: String?,
        expiresIn: Int,
        context: Context,
        listener: DSAuthenticationListener,
        userAccountId: String? = null
    ) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )
        /*
         * Update the shared preference for late usage.
         */
        DSISharedPreferences(context).isAuthNeeded = true
        // This offset is much smaller than the UI and legacy flows' 1800000L.
        AuthInfo.tokenExpiryOffset = 60000L
        /*
         * Check if the necessary user authentication and user information is present in the shared preference storage.
         */
        authenticationListener = listener
        try {
            /*
             * If user is already authenticated then don't start the login activity.
             */
            val authUser = AuthUtils.getAuthUser()
            if (AuthUtils.hasValidAndActiveSession(authUser)) {
                proxyAuthenticationListener?.onSuccess(authUser.user)
                return
            } else {
                // If the user and user info are already stored locally, there is no need to hit the userinfo api
                // with the new access token. Instead, the new authsession is stored along with the stored userinfo.
                val userInfo = AuthUtils.getUserInfo(context)
                // The cached profile is reused only when all three hold: cached data is not being
                // cleared, the stored user has non-empty id, account, name and email, and a stored
                // UserInfo exists. The new tokens replace the session, while the stored user and
                // restBaseUrl are kept.
                if (!DocuSign.getInstance().clearCachedData &&
                    isAuthUserNotEmpty(authUser) &&
                    userInfo != null
                ) {
                    val authSession =
                        AuthSession(
                            accessToken,
                            refreshToken,
                            AuthUtils.getNormalizedExpiryTime(expiresIn),
                            null
                        )
                    // The session is stored before the user so that the stored AuthUser and the
                    // session agree.
                    AuthUtils.setAuthSession(authSession)
                    val newAuthUser = AuthUser(authUser.user, authSession, authUser.restBaseUrl)
                    try {
                        AuthUtils.setUserInfoAndAuthUser(
                            context,
                            newAuthUser,
                            userInfo
                        )
                        // Update the telemetry delegate upon successful authentication/authorization.
                        val telemetryMap = HashMap<String, String>()
                        telemetryMap["auth_success"] = Status.YES.state
                        telemetryMap["time_to_live"] = expiresIn.toString()
                        telemetryMap["called_user_info_api"] = Status.NO.state
                        telemetryMap["clear_cache_flag"] =
                            if (DocuSign.getInstance().clearCachedData) Status.YES.state else Status.NO.state
                        DSMCore.getInstance().telemetryDelegate?.cacheTelemetryEvent(
                            TelemetryEventCategory.AUTHENTICATION.category,
                            TelemetryEventCategory.AUTHENTICATION.event,
                            telemetryMap
                        )

                        // This path calls the caller's listener directly instead of the proxy.
                        // Telemetry is recorded just above with called_user_info_api = NO, so it
                        // is not recorded twice, and in-flight disposables are left running.
                        listener.onSuccess(authUser.user)
                        return
                    } catch (e: DSAuthenticationException) {
                        // A failed store is only logged. Execution falls through to the full
                        // access-token login below.
                        DSMLog.e(TAG, "Error while storing UserInfo and AuthUser in login without UserInfo call")
                    }
                }
            }
        } catch (ex: DSAuthenticationException) {
            /*
             * User is not authenticated or authorized yet, inform the logger about the same and continue
             * with the login.
             */
            DSMLog.e(TAG, "No logged in user or invalid access token")
        }

        // If no AuthUser or UserInfo is stored locally, log in using both access token and userinfo.
        loginWithAccessToken(accessToken, refreshToken, expiresIn, context, proxyAuthenticationListener!!, userAccountId)

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    /**
     * Checks to see if the end user is logged in already in the current session.
     * @param context the context associated with current activity
     * @return true if the end user is currently logged in.
     */
    fun isSessionActive(context: Context): Boolean {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )
        // Any DSAuthenticationException, such as no stored user, counts as an inactive session.
        var output: Boolean
        try {
            val authUser = AuthUtils.getAuthUser()
            output = AuthUtils.hasValidAndActiveSession(authUser)
        } catch (exception: DSAuthenticationException) {
            output = false
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        return output
    }

    /**
     * Retrieves the account settings for the associated user account that is logged in from the API. The
     * user signature and initials are obtained as part of this api.
     * @param context context of the calling activity
     * @param listener an instance of get account settings listener
     */
    fun getAccountSettingsFromAPI(
        context: Context,
        listener: DSGetAccountSettingsListener
    ) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        getAccountSettings(context, null, listener)

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    /**
     * Retrieves the consumer disclosure from the API.
     * @param context context of the calling activity
     * @param listener an instance of get consumer disclosure listener
     */
    fun getConsumerDisclosureFromAPI(
        context: Context,
        listener: DSGetConsumerDisclosureListener
    ) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        getConsumerDisclosure(context, listener)

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    /**
     * This method creates an in-memory AuthSession object using the input parameters and uses the access token to
     * call the UserInfo API. If the UserInfo API call is successful, the AuthSession is combined with the received
     * UserInfo and stored in the shared preference storage.
     * @param accessToken access token to be used for authentication
     * @param refreshToken refresh token to be used for refreshing auth token
     * @param expiresIn represents the number of seconds after which the auth token will expire.
     * @param context context of the calling activity
     * @param listener an instance of authentication listener
     * @param userAccountId is the accountId associated with the current user. This is an optional field that if not
     * provided will represent the user's default account.
     */
    private fun loginWithAccessToken(
        accessToken: String,
        refreshToken: String?,
        expiresIn: Int,
        context: Context,
        listener: DSAuthenticationListener,
        userAccountId: String? = null
    ) {
        // processUserInfo takes its session from getAuthSession(), so the new session is stored
        // here before the user info request is made. The stored user and user info are written
        // only after the request succeeds and the account check passes.
        val authSession = AuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpiryTime = AuthUtils.getNormalizedExpiryTime(expiresIn),
            apiPassword = null
        )
        AuthUtils.setAuthSession(authSession)
        val disposable: Disposable = AuthenticationService()
            .getUserInfoObservable(accessToken = accessToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A null response is treated the same as a failed request.
                if (it == null) {
                    DSMLog.e(TAG, "UserInfo is null")
                    listener.onError(DSAuthenticationException("Unable to authenticate using provided access token"))
                } else {
                    val authUser = processUserInfo(it, userAccountId)
                    checkForPreviousUserInfo(context, authUser, it, null, listener)
                }
            }, {
                DSMLog.e(TAG, it)
                listener.onError(DSAuthenticationException("Unable to authenticate using provided access token"))
            })
        addDisposableToCompositeDisposable(disposable)
    }

    private fun checkForPreviousUserInfo(context: Context, newAuthUser: AuthUser, userInfo: UserInfo?, loginAccounts: List<LoginAccount>?, listener: DSAuthenticationListener?) {
        var currentAuthUser: AuthUser? = null
        try {
            // AuthUtils.getAuthUser() throws when no user is stored. That case is treated as "no
            // previous user".
            currentAuthUser = AuthUtils.getAuthUser()
        } catch (e: DSAuthenticationException) {
        }

        // No stored user, or the same account id (case-insensitive), means the new user is stored
        // directly. Switching to a different account is allowed only when clearCachedData is set.
        // Otherwise the proxy reports an error and nothing is stored.
        if (currentAuthUser == null || newAuthUser.user.accountId.equals(currentAuthUser.user.accountId, true)) {
            storeAuthUser(context, newAuthUser, userInfo, loginAccounts, listener)
        } else {
            if (DocuSign.getInstance().clearCachedData) {
                // With a database present, its data is cleared on the io thread first. The cached
                // user data is cleared and the new user is stored only on completion, on the main
                // thread. Without a database, only the secure store is cleared before storing.
                DSMDomain.getInstance().docusignDb?.run {
                    val disposable = Completable.fromCallable {
                        DSMDomain.getInstance().docusignDb?.clearAllData()
                    }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // A null listener is passed so that no logout callback fires during a
                            // login.
                            clearCachedUserData(context, null)
                            storeAuthUser(context, newAuthUser, userInfo, loginAccounts, listener)
                        }, {
                            DSMLog.e(TAG, it)
                            listener?.onError(DSAuthenticationException(it.message))
                        })
                    addDisposableToCompositeDisposable(disposable)
                } ?: run {
                    DSMCore.getInstance().secureStore?.clearData()
                    storeAuthUser(context, newAuthUser, userInfo, loginAccounts, listener)
                }
            } else {
                proxyAuthenticationListener?.onError(DSAuthenticationException("Error in Authentication. In order to log in with a new account, set setClearCachedData to true on an instance of DocuSign class."))
            }
        }
    }

    /**
     * userInfo takes precedence over loginAccounts. Callers pass exactly one of them: userInfo
     * from the access-token flow, loginAccounts from the legacy flow.
     */
    private fun storeAuthUser(context: Context, newAuthUser: AuthUser, userInfo: UserInfo?, loginAccounts: List<LoginAccount>?, listener: DSAuthenticationListener?) {
        userInfo?.run {
            storeAuthUserForAccessToken(context, this, newAuthUser, listener)
        } ?: loginAccounts?.run {
            storeAuthUserForApi(context, newAuthUser, this, listener)
        }
    }

    /**
     * Logout of the already logged in user session.
     * @param context context of the calling activity
     * @param clearCachedData whether the current user's data should be cleared during logout
     * @param listener an instance of logout listener
     */
    fun logout(context: Context, clearCachedData: Boolean, listener: DSLogoutListener?) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        // Cached data is cleared only when it is requested and a database exists. In every other
        // case only the session tokens and cookies are cleared, and the cached user profile is
        // kept.
        if (clearCachedData && DSMDomain.getInstance().docusignDb != null) {
            Completable.fromCallable {
                DSMDomain.getInstance().docusignDb?.clearAllData()
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    // The disposable is held from onSubscribe so it can be removed from the
                    // composite once the clear finishes.
                    var logoutDisposable: Disposable? = null

                    // The logout listener is notified only after the database clear finishes.
                    // Completion and failure take the same path, so logout always completes.
                    override fun onComplete() {
                        clearAuthSessionAndCachedUserData(context, listener)
                        logoutDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        logoutDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(e: Throwable) {
                        clearAuthSessionAndCachedUserData(context, listener)
                        logoutDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }
                    }
                })
        } else {
            clearUserSessionData(context, listener)
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        // clear() runs after postProcess so that the logout measurement itself is still recorded.
        DSMCore.getInstance().monitoringAgent?.clear()
    }

    private fun clearAuthSessionAndCachedUserData(context: Context, listener: DSLogoutListener?) {
        // Clear user access and refresh tokens on logout
        AuthInfo.authSession = null

        clearCachedUserData(context, listener)
    }

    /**
     * Clear the cached user data.
     * @param context context of the calling activity
     * @param listener an instance of logout listener
     */
    fun clearCachedUserData(context: Context, listener: DSLogoutListener?) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        // Clear user info on logout
        AuthUtils.clearCachedUserData()

        listener?.onSuccess()

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    /*
     * Clear the user session data such as access and refresh tokens upon log out.
     */
    private fun clearUserSessionData(context: Context, listener: DSLogoutListener?) {
        try {
            // Update the user object as well
            val authUser = AuthUtils.getAuthUser()
            // The tokens and apiPassword are nulled on the stored user instead of deleting the
            // user. The profile stays behind, so a later access-token login can reuse it without
            // calling the userinfo API (see the isAuthUserNotEmpty check in login).
            authUser.authSession.run {
                accessToken = null
                refreshToken = null
                apiPassword = null
            }
            AuthUtils.setAuthUser(authUser, true)
        } catch (_: Exception) {
            // Due to exception here, unable to clear user's session information.
        }

        // Clear user access and refresh tokens on logout
        AuthInfo.authSession = null

        // Clear the cookie stored on the device upon logging out
        DSMUtils.clearWebViewCookies()

        listener?.onSuccess()
    }

    /**
     * Initiates the process of authenticating/authorizing for the current user.
     * This method can be used if the currently logged in user would like to switch access to a
     * different user.
     * @param requestCode the request code that was used when starting login activity
     * @param context context of the calling activity
     * @param listener an instance of authentication listener
     */
    fun switchAccount(requestCode: Int, context: Context, listener: DSAuthenticationListener?) {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        /*
         * Update the authentication listener.
         */
        authenticationListener = listener
        // If the context belongs to an Activity, start the activity and pass the request code.
        if (context is Activity) {
            context.startActivityForResult(
                Intent(context, SwitchAccountActivity::class.java),
                requestCode
            )
        } else {
            context.startActivity(Intent(context, SwitchAccountActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    /**
     * Returns the user that is currently logged in.
     */
    fun getLoggedInUser(context: Context): DSUser {
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        // This throws DSAuthenticationException when no user is stored. Callers can check
        // isSessionActive first.
        val authUser = AuthUtils.getAuthUser()
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        return authUser.user
    }

    /**
     * Use this method to find out the name of the account associated with
     * the currently logged in user.
     */
    fun getLoggedInAccountName(context: Context): String? {
        var accountName: String? = null
        val performanceId = DSMCore.getInstance().monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        try {
            val userInfo = AuthUtils.getUserInfo(context)
            val userAccountId = getLoggedInUser(context).accountId
            // The account name comes from the stored UserInfo entry whose account_id matches the
            // logged-in user. It is null when no entry matches or no UserInfo is stored.
            accountName = userInfo?.accounts?.firstOrNull { it.account_id == userAccountId }?.account_name
        } catch (exception: DSAuthenticationException) {
            DSMLog.e(TAG, exception)
        }

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        return accountName
    }

    internal fun getRestBaseUrl(): String {
        return try {
            AuthUtils.getAuthUser().restBaseUrl
        } catch (exception: DSAuthenticationException) {
            // With no stored user, REST calls fall back to the default environment.
            DSEnvironment.getDefaultRestEnvironment()
        }
    }

    internal fun getAuthSession(): AuthSession {
        // The in-memory session takes precedence over the one stored with the user. When neither
        // exists, AuthUtils.getAuthUser() throws.
        return AuthInfo.authSession ?: AuthUtils.getAuthUser().authSession
    }

    /**
     * Having the UserInfoResponse, fills up the User and AuthSession objects
     * @param userInfo - Data object part of the API response UserInfo API
     * @return AuthUser
     */
    private fun processUserInfo(userInfo: UserInfo, userAccountId: String? = null): AuthUser {
        /*
         * If userAccountId is provided, capture the account with that account id. If it is not provided,
         * attempt to fetch the default account. If that is not available either, use the first available
         * account associated with the user. Invalid account id should not interrupt the login flow for users.
         */
        var accountsList = if (userAccountId != null) {
            // userInfo.accounts must be non-null here; the !! throws otherwise. Accounts are
            // chosen in this order: the one with a matching id, then defaults, then the first
            // account.
            userInfo.accounts!!.filter { it.account_id == userAccountId }
        } else {
            emptyList()
        }
        if (accountsList.isEmpty()) {
            accountsList = userInfo.accounts!!.filter { it.is_default }
        }
        val defaultAccount: Account? = if (accountsList.isNotEmpty()) {
            accountsList[0]
        } else {
            DSMLog.d(TAG, "There is no default account")
            userInfo.accounts!!.firstOrNull()
        }
        // dsAccounts is built from the filtered list only. A matched id gives one entry, and the
        // first-account fallback gives an empty list.
        val dsAccounts: List<DSAccount> = accountsList.map {
            DSAccount(
                it.account_name,
                it.account_id,
                it.is_default
            )
        }
        val user: DSUser = DSUser(
            userInfo.sub,
            userInfo.name,
            userInfo.email,
            defaultAccount?.account_id ?: "",
            dsAccounts
        )
        val baseUrl = defaultAccount?.base_uri
        baseUrl?.run {
            DocuSign.getInstance().telemetryDelegate.site = this
            // The account's base_uri B becomes the REST base "B/restapi/". The account server URL
            // is carried over unchanged.
            DSMCore.getInstance().networkConfig =
                DSMNetworkConfig(
                    DSMCore.getInstance().networkConfig.accountServerBaseUrl,
                    "$baseUrl/restapi/"
                )
        }

        val authSession = getAuthSession()
        val restBaseUrl = baseUrl?.let { "$it/restapi/" } ?: ""
        val authUser = AuthUser(
            user,
            authSession,
            restBaseUrl
        )
        return authUser
    }

    private fun storeAuthUserForAccessToken(
        context: Context,
        userInfo: UserInfo,
        authUser: AuthUser,
        listener: DSAuthenticationListener?
    ) {
        try {
            AuthUtils.setUserInfoAndAuthUser(context, authUser, userInfo)
        } catch (exception: DSAuthenticationException) {
            listener?.onError(exception)
            return
        }

        // Get consumer disclosure for the user
        if (DSISharedPreferences(context).includeConsumerDisclosureWhileLogin) {
            getConsumerDisclosure(context)
        }

        if (DSISharedPreferences(context).includeAccountSettingsWhileLogin) {
            getAccountSettings(context, listener)
        } else {
            listener?.onSuccess(authUser.user)
        }
    }

    /**
     * Process the received authentication from the legacy API.
     * And a AuthUser object of the default account and store it in Sharedpreferences.
     * @param authentication the received authentication from the legacy API.
     * @param expiresIn represents the number of seconds towards which the auth token will expire.
     * @return an AuthUser object
     */
    private fun processLegacyUserInfo(authentication: LoginInformation, expiresIn: Int?, userAccountId: String? = null): AuthUser {
        /*
         * If userAccountId is provided, capture the account with that account id. If it is not provided,
         * attempt to fetch the default account. If that is not available either, use the first available
         * account associated with the user. Fail if no account is available.
         */
        var loginAccounts = if (userAccountId != null) {
            // The legacy flow uses the same selection order as processUserInfo: matching id, then
            // isDefault "true" ignoring case, then the first account. It throws when there are no
            // accounts.
            authentication.loginAccounts.filter { it.accountId == userAccountId }
        } else {
            emptyList()
        }
        if (loginAccounts.isEmpty()) {
            loginAccounts = authentication.loginAccounts.filter { it.isDefault.equals("true", true) }
        }

        val defaultAccount = if (loginAccounts.isNotEmpty()) {
            loginAccounts[0]
        } else {
            DSMLog.d(TAG, "There is no default account")
            authentication.loginAccounts?.firstOrNull()
        } ?: throw DSAuthenticationException("There is no default account")

        val userId = defaultAccount.userId
        val userName = defaultAccount.userName
        val email = defaultAccount.email
        val accountIdGuid = defaultAccount.accountIdGuid
        // These four values form the stored DSUser, so any one missing fails the login.
        if (userId == null || userName == null || email == null || accountIdGuid == null) {
            throw DSAuthenticationException("Default account is missing required values")
        }
        val accounts: List<DSAccount> = loginAccounts.map {
            DSAccount(
                it.name,
                it.accountId,
                it.isDefault == "true"
            )
        }

        val user = DSUser(
            userId,
            userName,
            email,
            accountIdGuid,
            accounts
        )
        val legacyBaseUrl = defaultAccount.baseUrl
        val accessTokenExpiry = expiresIn?.let { AuthUtils.getNormalizedExpiryTime(it) }
        val apiPassword = authentication.apiPassword
        // Legacy sessions carry no access or refresh token, only the API password. A null
        // expiresIn leaves the expiry null.
        val authSession = AuthSession(null, null,accessTokenExpiry, apiPassword)

        val referenceAuthUser = AuthUser(
            user,
            authSession,
            DSMUtils.appendRestApiPathToBaseUrl(DSMUtils.getBaseUrlFromLegacyBaseUrl(legacyBaseUrl))
        )
        // The in-memory session and the stored user are both set here, before
        // checkForPreviousUserInfo runs.
        AuthInfo.authSession = referenceAuthUser.authSession
        AuthUtils.setAuthUser(referenceAuthUser)
        return referenceAuthUser
    }

    internal fun getUserSignature(listener: DSAuthenticationListener?, settingsListener: DSGetAccountSettingsListener? = null) {
        var authUser: DSUser
        try {
            authUser = AuthUtils.getAuthUser().user
        } catch (exception: Exception) {
            settingsListener?.onError(exception.message.orEmpty())
            return
        }

        UserSignatureService()
            .getUserSignatures(
                authUser.accountId,
                authUser.userId
            ).flatMap {
                // Only a signature whose isDefault is exactly "true" is used. The signature image
                // is saved to the secure store under "UserSignature", and then the initials image
                // is requested.
                val signature = it.userSignatures?.filter { it.isDefault == "true" }?.firstOrNull()
                signature?.let {
                    UserSignatureService()
                        .getUserSignatureImage(authUser.accountId, authUser.userId, "signature_image", it.signatureId)
                        .flatMap {
                            val secureStore = DSMCore.getInstance().secureStore
                            val signatureImage = it.bytes()
                            if (signatureImage != null && secureStore != null) {
                                secureStore.setData("UserSignature", signatureImage)
                            }
                            UserSignatureService()
                                .getUserSignatureImage(authUser.accountId, authUser.userId, "initials_image", signature.signatureId)
                        }.subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.trampoline())
                }
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(UserSignatureObserver(listener, Ref.ObjectRef<DSUser>().apply { element = authUser }, settingsListener, this))
    }

    /**
     * Retrieves and stores the account settings of the logged in user and then, if pre-configured
     * signatures are enabled, fetches the user signature.
     *
     * @param context
     * @param listener
     */
    private fun getAccountSettings(context: Context, listener: DSAuthenticationListener?, settingsListener: DSGetAccountSettingsListener? = null) {
        var authUser: DSUser
        try {
            authUser = AuthUtils.getAuthUser().user
        } catch (exception: Exception) {
            settingsListener?.onError("Failed to load settings as part of login ${exception.message}")
            return
        }
        AccountService()
            .getAccountSettings(authUser.accountId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AccountSettingsObserver(context, this, listener, settingsListener, Ref.ObjectRef<DSUser>().apply { element = authUser }))
    }

    /**
     * Retrieves the consumer disclosure of the logged in user's account.
     *
     * @param context
     * @param listener
     */
    private fun getConsumerDisclosure(context: Context, listener: DSGetConsumerDisclosureListener? = null) {
        var authUser: DSUser
        try {
            authUser = AuthUtils.getAuthUser().user
        } catch (exception: Exception) {
            listener?.onError("Error in fetching consumer disclosure ${exception.message}")
            return
        }

        // There is no observeOn, so the disclosure listener is called on an io thread.
        AccountService()
            .getAccountConsumerDisclosure(authUser.accountId)
            .subscribeOn(Schedulers.io())
            .subscribe(ConsumerDisclosureObserver(listener, this))
    }

    private fun getUserInfoFromLegacyUserInfo(authUser: AuthUser, accounts: List<LoginAccount>): UserInfo {
        val userInfoAccounts: MutableList<Account> = ArrayList()
        accounts.forEach {
            // isDefault accepts "true" in any case, and a null value counts as false. base_uri is
            // converted from the legacy base URL format.
            userInfoAccounts.add(
                Account(
                    account_id = it.accountIdGuid,
                    is_default = it.isDefault?.toBoolean() ?: false,
                    account_name = it.name,
                    base_uri = DSMUtils.getBaseUrlFromLegacyBaseUrl(it.baseUrl)
                )
            )
        }
        // Fields the legacy API does not provide are stored as empty strings.
        return UserInfo(
            sub = "",
            name = authUser.user.name,
            given_name = "",
            family_name = "",
            created = "",
            email = authUser.user.email,
            accounts = userInfoAccounts
        )
    }

    /**
     * All four identity fields must be non-empty for a cached user to be reused. A null user
     * counts as empty.
     */
    private fun isAuthUserNotEmpty(authUser: AuthUser?): Boolean {
        authUser?.run {
            return this.user.userId.isNotEmpty() &&
                this.user.accountId.isNotEmpty() &&
                this.user.name.isNotEmpty() &&
                this.user.email.isNotEmpty()
        }
        return false
    }

    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        compositeDisposableHandler.clearAllDisposables()
    }

    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return compositeDisposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }
}
