/*
 * Builds the token and user-info requests for an OAuth-style exchange with the account server. The
 * two token methods call the same fetchAuthToken endpoint with AuthUtils' header map and differ
 * only in the form body. One body is an authorization_code grant with the code and, when DSMCore
 * has one, the redirect URI; the other is a refresh_token grant with the refresh token.
 * getUserInfoObservable sends the access token as a Bearer header on top of the common API
 * headers. The AuthApi is created from accountServerRetrofit on first use and reused afterwards.
 */
package com.dalvoza.androidsdk.domain.rest.service

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.network.DSMRetrofitService
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.rest.api.AuthApi
import com.dalvoza.androidsdk.domain.rest.model.AuthToken
import com.dalvoza.androidsdk.domain.rest.model.UserInfo
import com.dalvoza.androidsdk.domain.util.AuthUtils
import io.reactivex.Observable
import io.reactivex.Single
import java.util.UUID

class AuthenticationService : DSMRetrofitService() {

  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls still create only one
   * AuthApi.
   */
  private val authApi: AuthApi by lazy { initAuthApi() }

  private fun initAuthApi(): AuthApi {
    return accountServerRetrofit.create(AuthApi::class.java)
  }

  /**
   * Internal accessor that gives other code in the module the same lazily created AuthApi.
   */
  internal fun getAuthApi() = authApi

  @Throws(DSMCoreException::class)
  fun getAuthTokenObservable(authCode: String): Observable<AuthToken> {
    return getAuthApi().fetchAuthToken(
      AuthUtils.getAuthTokenHeaderMap(),
      getAuthTokenBodyMap(authCode)
    )
  }

  @Throws(DSMCoreException::class)
  fun getAuthTokenWithRefreshTokenObservable(refreshToken: String): Observable<AuthToken> {
    return getAuthApi().fetchAuthToken(
      AuthUtils.getAuthTokenHeaderMap(),
      getAuthTokenWithRefreshTokenBodyMap(refreshToken)
    )
  }

  @Throws(DSMCoreException::class)
  fun getAuthTokenBodyMap(authCode: String): Map<String, String> {
    val authTokenBodyMap = mutableMapOf<String, String>()
    authTokenBodyMap[AUTHENTICATION_BODY_KEY_GRANT_TYPE] =
      AUTHENTICATION_BODY_VALUE_AUTH_CODE_GRANT_TYPE
    authTokenBodyMap[AUTHENTICATION_BODY_KEY_CODE] = authCode

    // redirect_uri is added only when DSMCore holds a non-null redirectUri. Otherwise code "abc"
    // yields just {grant_type=authorization_code, code=abc}.
    DSMCore.getInstance().redirectUri?.let {
      authTokenBodyMap[AUTHENTICATION_BODY_KEY_REDIRECT_URI] = it
    }

    return authTokenBodyMap
  }

  /**
   * The refresh grant never carries a redirect URI and does not read DSMCore, which is why no
   * exception is declared here.
   */
  fun getAuthTokenWithRefreshTokenBodyMap(refreshToken: String): Map<String, String> {
    val authTokenBodyMap = mutableMapOf<String, String>()
    authTokenBodyMap[AUTHENTICATION_BODY_KEY_GRANT_TYPE] =
      AUTHENTICATION_BODY_VALUE_REFRESH_TOKEN_GRANT_TYPE
    authTokenBodyMap[AUTHENTICATION_BODY_KEY_REFRESH_TOKEN] = refreshToken

    return authTokenBodyMap
  }

  @Throws(DSMCoreException::class)
  fun getUserInfoObservable(accessToken: String): Observable<UserInfo> {
    return getAuthApi().fetchUserInfo(getAuthorizationHeader(accessToken))
  }

  @Throws(DSMCoreException::class)
  fun getAuthorizationHeader(accessToken: String): Map<String, String> {
    // Each call makes its own UUID trace token for the common headers. The returned map is
    // mutable, and writing Authorization into it replaces any Authorization entry it already had.
    val identifier = DSMUtils.getCommonApiHeaders(DSMCore.getInstance().context, UUID.randomUUID().toString())
    identifier["Authorization"] = "Bearer $accessToken"
    return identifier
  }

  override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
    return AuthUtils.isAccessTokenOrPasswordValid()
  }

  /**
   * These are form keys and grant-type values; "refresh_token" serves both as a body key and as a
   * grant type value.
   */
  companion object {
    const val AUTHENTICATION_BODY_KEY_GRANT_TYPE = "grant_type"
    const val AUTHENTICATION_BODY_KEY_CODE = "code"
    const val AUTHENTICATION_BODY_KEY_REFRESH_TOKEN = "refresh_token"
    const val AUTHENTICATION_BODY_KEY_REDIRECT_URI = "redirect_uri"
    const val AUTHENTICATION_BODY_VALUE_AUTH_CODE_GRANT_TYPE = "authorization_code"
    const val AUTHENTICATION_BODY_VALUE_REFRESH_TOKEN_GRANT_TYPE = "refresh_token"
  }
}
