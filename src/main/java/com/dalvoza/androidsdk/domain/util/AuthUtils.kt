package com.dalvoza.androidsdk.domain.util

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.network.DSMBaseService
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.domain.AuthInfo
import com.dalvoza.androidsdk.domain.models.AuthSession
import com.dalvoza.androidsdk.domain.models.AuthUser
import com.dalvoza.androidsdk.domain.rest.model.UserInfo
import com.dalvoza.androidsdk.domain.rest.service.AuthenticationService
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import io.reactivex.Single
import java.util.UUID
import kotlin.Pair
import kotlin.text.Charsets

@Generated
internal object AuthUtils {

    // region helper methods

    fun getAuthUser(): AuthUser {
        val authUserJson = DSMCore.getInstance().secureStore?.getData("DSAuthUser")?.toString(Charsets.UTF_8)
            ?: run {
                DSMLog.e("Auth", "DSAuthUser is null")
                throw DSAuthenticationException("DSAuthUser data is null")
            }
        val authUser = try {
            DSMUtils.getGson().fromJson(authUserJson, AuthUser::class.java)
        } catch (ex: Exception) {
            DSMLog.d("Auth", ex)
            null
        } ?: run {
            DSMLog.e("Auth", "DSAuthUser is null")
            throw DSAuthenticationException("DSAuthUser is null")
        }
        DSMCore.getInstance().accountId = authUser.user.accountId
        return authUser
    }

    /**
     * Helper method to check if the user has a valid auth session (i.e. this means user is logged in)
     */
    fun hasValidAndActiveSession(authUser: AuthUser?): Boolean {
        return if (authUser != null &&
            ((authUser.authSession.isLegacy() && !authUser.authSession.isLegacyAuthExpired()) ||
                (authUser.authSession.accessToken != null &&
                    authUser.authSession.accessTokenExpiryTime != null &&
                    System.currentTimeMillis() < authUser.authSession.accessTokenExpiryTime))
        ) {
            true
        } else {
            false
        }
    }

    fun getAuthenticationHeader(): Pair<String, String> {
        return try {
            val authSession = getAuthUser().authSession
            when {
                !TextUtils.isEmpty(authSession.accessToken) ->
                    Pair(
                        "Authorization",
                        "Bearer " + authSession.accessToken
                    )
                !authSession.isLegacyAuthExpired() && authSession.apiPassword != null ->
                    Pair(
                        "X-DocuSign-Authentication",
                        DSMBaseService.getXDocuSignAuthenticationHeader(getAuthUser().user.email, authSession.apiPassword!!)
                    )
                else ->
                    Pair("", "")
            }
        } catch (exception: Exception) {
            DSMLog.d("Auth", exception)
            Pair("", "")
        }
    }

    fun isAccessTokenOrPasswordValid(): Single<Boolean> {
        return if (!DSISharedPreferences(DSMCore.getInstance().context).isAuthNeeded) {
            Single.just(true)
        } else {
            Single.create { emitter ->
                try {
                    val authUser = getAuthUser()
                    emitter.apply {
                        when {
                            hasValidAndActiveSession(authUser) ->
                                onSuccess(true)
                            authUser.authSession.isLegacy() ->
                                onError(DSAuthenticationException("Session has expired. Please log in again."))
                            else -> {
                                authUser.authSession.refreshToken?.let {
                                    onSuccess(refreshAuthToken(it))
                                } ?: onError(
                                    DSAuthenticationException("Access token has expired and no refresh token exists."))
                            }
                        }
                    }
                } catch (exception: DSAuthenticationException) {
                    emitter.onError(exception)
                }
            }
        }
    }

    fun setAuthUser(authUser: AuthUser, isLogout: Boolean = false) {
        if (isLogout || !(TextUtils.isEmpty(authUser.authSession.accessToken) &&
                TextUtils.isEmpty(authUser.authSession.apiPassword))
        ) {
            DSMUtils.getGson().toJson(authUser)?.let {
                // a missing secure store is not treated as a storage failure
                if (DSMCore.getInstance().secureStore?.setData("DSAuthUser", it.toByteArray(Charsets.UTF_8)) == false) {
                    DSMLog.e("Auth", "Data is not stored")
                    throw DSAuthenticationException("Data is not stored")
                }
                DSMCore.getInstance().networkConfig.restBaseUrl = authUser.restBaseUrl
                DSMCore.getInstance().accountId = getAccountId()
                DSMCore.getInstance().accountName = getAccountName()
            } ?: run {
                DSMLog.e("Auth", "AuthUser Data is null")
                throw DSAuthenticationException("DSAuthUser is null")
            }
        } else {
            DSMLog.e("Auth", "Invalid, missing, or expired session")
            throw DSAuthenticationException("Invalid, missing, or expired session")
        }
    }

    internal fun refreshAuthToken(refreshToken: String): Boolean {
        val authenticationService = AuthenticationService()
        var isTokenRefreshed = false
        try {
            authenticationService.getAuthTokenWithRefreshTokenObservable(refreshToken).blockingFirst()?.apply {
                val compositeAuthSession =
                    AuthSession(access_token, refresh_token, getNormalizedExpiryTime(expires_in), null)
                val authUser = getAuthUser()
                setAuthSession(compositeAuthSession)
                val newAuthUser = AuthUser(authUser.user, compositeAuthSession, authUser.restBaseUrl)
                try {
                    setAuthUser(newAuthUser)
                    DSMCore.getInstance().accountId = getAccountId()
                    DSMCore.getInstance().accountName = getAccountName()
                    isTokenRefreshed = true
                } catch (ex: DSAuthenticationException) {
                    DSMLog.e("Auth", "Error refreshing access token", ex)
                }
            }
        } catch (ex: Exception) {
            DSMLog.e("Auth", "Error refreshing access token", ex)
        }
        return isTokenRefreshed
    }

    internal fun getUserInfo(): UserInfo? {
        return try {
            val userInfo = DSMCore.getInstance().secureStore?.getData("DSUserInfo")

            userInfo?.toString(Charsets.UTF_8)?.let {
                DSMUtils.getGson().fromJson(it, UserInfo::class.java)?: run {
                    DSMLog.e("Auth", "UserInfo is null")
                    return null
                }
            } ?: kotlin.run {
                DSMLog.e("Auth", "UserInfo data is null")
                return null
            }
        } catch (exception: DSAuthenticationException) {
            DSMLog.e("Auth", exception.message ?: "Exception message is null")
            null
        }
    }

    fun getAccountId(): String {
        return try {
            getAuthUser().user.accountId
        } catch (ex: DSAuthenticationException) {
            DSMLog.e("Auth", ex)
            ""
        }
    }

    fun getLoggedInAccountName(): String? {
        return try {
            val userInfo = getUserInfo()
            val authUser = getAuthUser().user

            userInfo?.accounts?.find { account ->
                account.account_id == authUser.accountId
            }?.account_name
        } catch (ex: DSAuthenticationException) {
            DSMLog.e("Auth", ex)
            null
        }
    }

    fun getAuthTokenHeaderMap(): MutableMap<String, String> {
        val headerMap = DSMUtils.getCommonApiHeaders(DSMCore.getInstance().context, UUID.randomUUID().toString())
        headerMap.apply {
            put("Content-Type", "application/x-www-form-URLencoded")
            put("Authorization", getOAuthHeader())
        }
        return headerMap
    }

    fun getOAuthHeader(): String {
        val secretOrClientId = DSMCore.getInstance().clientSecret.takeIf { it.isNullOrEmpty().not() }
            ?: DSMCore.getInstance().oauthClientId.takeIf { it.isNullOrEmpty().not() }
            ?: ""
        return "Basic " + Base64.encodeToString(
            (DSMCore.getInstance().integratorKey + ":" + secretOrClientId)
                .toByteArray(), Base64.NO_WRAP
        )
    }

    fun getAccountName(): String {
        return getLoggedInAccountName() ?: ""
    }

    fun setAuthSession(session: AuthSession) {
        AuthInfo.authSession = session
    }

    // subtracts the token expiry offset when that still leaves a positive duration
    fun getNormalizedExpiryTime(expiresIn: Int): Long {
        val expiryTime: Long = (expiresIn.toLong() * 1000).minus(AuthInfo.tokenExpiryOffset)
        return if (expiryTime > 0) {
            System.currentTimeMillis().plus(expiryTime)
        } else {
            System.currentTimeMillis().plus(expiresIn.toLong() * 1000)
        }
    }

    fun setUserInfoAndAuthUser(context: Context, authUser: AuthUser, userInfo: UserInfo) {
        if (TextUtils.isEmpty(AuthInfo.authSession?.accessToken) &&
            TextUtils.isEmpty(AuthInfo.authSession?.apiPassword)
        ) {
            DSMLog.e("Auth", "Access token is empty")
            throw DSAuthenticationException("Invalid, missing, or expired session")
        } else {
            DSMUtils.getGson().toJson(authUser)?.let {
                if (DSMCore.getInstance().secureStore?.setData("DSAuthUser", it.toByteArray(Charsets.UTF_8)) == false) {
                    DSMLog.e("Auth", "Data is not stored")
                    throw DSAuthenticationException("Data is not stored")
                }
            } ?: kotlin.run {
                DSMLog.e("Auth", "AuthUser Data is null")
                throw DSAuthenticationException("DSAuthUser is null")
            }

            DSMUtils.getGson().toJson(userInfo)?.let { userInfoJson ->
                if (DSMCore.getInstance().secureStore?.setData("DSUserInfo", userInfoJson.toByteArray(Charsets.UTF_8)) == false) {
                    DSMLog.e("Auth", "Error storing user info object")
                    throw DSAuthenticationException("Data is not stored")
                }
            } ?: kotlin.run {
                DSMLog.e("Auth", "Error converting user info object to json")
                throw DSAuthenticationException("UserInfo is null")
            }
            DSMCore.getInstance().accountId = getAccountId()
            DSMCore.getInstance().accountName = getAccountName()
        }
    }

    fun clearCachedUserData() {
        DSMCore.getInstance().secureStore?.clearData()
        DSMUtils.clearWebViewCookies()
    }

    fun getUserInfo(context: Context): UserInfo? {
        return try {
            val userInfo = DSMCore.getInstance().secureStore?.getData("DSUserInfo")

            userInfo?.toString(Charsets.UTF_8)?.let {
                DSMUtils.getGson().fromJson(it, UserInfo::class.java)?: run {
                    DSMLog.e("Auth", "UserInfo is null")
                    return null
                }
            } ?: kotlin.run {
                DSMLog.e("Auth", "UserInfo data is null")
                return null
            }
        } catch (exception: DSAuthenticationException) {
            DSMLog.e("Auth", exception.message ?: "Exception message is null")
            null
        }
    }

    // endregion
}
