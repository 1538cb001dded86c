/*
 * Performs the legacy email-and-password login against a host's REST API and returns the account's
 * login information. One ApiClient is created with the service and reused. Login rewrites that
 * client's base URL and headers before creating the AuthenticationApi, so these settings stay on
 * the client for any later call on the same instance.
 */
package com.dalvoza.androidsdk.domain.rest.service

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.network.DSMBaseService
import com.dalvoza.androidsdk.core.network.DSMSwaggerClientService
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.esign.api.AuthenticationApi
import com.dalvoza.esign.client.ApiClient
import com.dalvoza.esign.model.LoginInformation
import io.reactivex.Single
import java.util.UUID

class LegacyAuthenticationService : DSMSwaggerClientService() {

    /**
     * Created once per service instance and shared by every call on it.
     */
    private val swaggerClient: ApiClient = createSwaggerApiClient()

    internal fun getAuthenticationApi(): AuthenticationApi =
        swaggerClient.createService(AuthenticationApi::class.java)

    override fun getSwaggerClientAuthenticationHeader(): Pair<String, String> {
        return AuthUtils.getAuthenticationHeader()
    }

    override fun useDefaultSwaggerClientHeaders(): Boolean {
        return false
    }

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
        return AuthUtils.isAccessTokenOrPasswordValid()
    }

    fun login(email: String, password: String, host: String): Single<LoginInformation> {
        // The REST API path is appended to the given host before the result becomes the client's
        // base URL.
        val appendedLegacyHost = DSMUtils.appendRestApiPathToBaseUrl(host)
        setSwaggerClientBaseUrl(swaggerClient, appendedLegacyHost)

        val requestId = UUID.randomUUID().toString()
        val context = DSMCore.getInstance().context
        val headers = DSMUtils.getCommonApiHeaders(context, requestId,)

        // The legacy authentication header is built from the email and password and added to the
        // common headers. The combined headers are then set on the client.
        val xAuthHeaderValue = DSMBaseService.getXDocuSignAuthenticationHeader(email, password)
        headers.put("X-DocuSign-Authentication", xAuthHeaderValue)
        setSwaggerClientHeaders(swaggerClient, headers)

        // API call Get LoginInformation
        val singleLegacyAuthentication = getAuthenticationApi()
            .loginInformationGetLoginInformation(true,false,
                true, "none")
        // Uses the wrapper without an authentication check rather than wrapSingle.
        return wrapSingleWithoutAuthenticationCheck(TAG, requestId,singleLegacyAuthentication)
    }

    companion object {
        private const val TAG = "LegacyAuthenticationService"
    }
}
