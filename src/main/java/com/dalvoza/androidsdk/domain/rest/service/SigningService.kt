/*
 * Asks the envelopes endpoint for a signing URL for one recipient of an envelope and returns it as
 * a Single of ViewUrl. getOnlineSigningUrl fills a RecipientViewRequest from the recipient and
 * signed-in user, then hands the API call to wrapSingle under a fresh random trace token. The two
 * overrides supply token validation and the authentication header from AuthUtils.
 */
package com.dalvoza.androidsdk.domain.rest.service

import com.dalvoza.androidsdk.core.network.DSMSwaggerClientService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.esign.api.EnvelopesApi
import com.dalvoza.esign.model.RecipientViewRequest
import com.dalvoza.esign.model.ViewUrl
import io.reactivex.Single
import java.util.UUID
import kotlin.Pair

class SigningService : DSMSwaggerClientService() {

    /**
     * Each call asks createSwaggerApiClient for a client bound to the given trace token and
     * creates EnvelopesApi from it; nothing is cached here.
     */
    private fun getEnvelopesApi(traceToken: String): EnvelopesApi {
        return createSwaggerApiClient(traceToken).createService(EnvelopesApi::class.java)
    }

    fun getOnlineSigningUrl(user: DSUser, envelopeId: String, recipient: DSEnvelopeRecipient,
                            isCaptiveSigning: Boolean = false): Single<ViewUrl> {
        val recipientViewRequest = RecipientViewRequest()

        recipientViewRequest.recipientId = recipient.recipientId.toString()
        // Non-captive signing uses password authentication and falls back to the signed-in user's
        // id when the recipient's userId is null or "". Captive signing uses email authentication
        // and never sets userId.
        if (!isCaptiveSigning) {
            recipientViewRequest.authenticationMethod = AUTHENTICATION_METHOD_PASSWORD
            if (!recipient.userId.isNullOrEmpty()) {
                recipientViewRequest.userId = recipient.userId
            } else {
                recipientViewRequest.userId = user.userId
            }
        } else {
            recipientViewRequest.authenticationMethod = AUTHENTICATION_METHOD_EMAIL
        }
        recipientViewRequest.userName = recipient.signerName
        recipientViewRequest.email = recipient.email
        recipientViewRequest.clientUserId = recipient.clientUserId
        recipientViewRequest.returnUrl = SIGNING_RETURN_URL

        // The same token goes to the API client and to wrapSingle, so both refer to one request.
        val traceToken = UUID.randomUUID().toString()
        return wrapSingle(TAG, traceToken) {
            getEnvelopesApi(traceToken)
                    .viewsPostEnvelopeRecipientView(user.accountId, envelopeId, recipientViewRequest)
        }
    }

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
        return AuthUtils.isAccessTokenOrPasswordValid()
    }

    override fun getSwaggerClientAuthenticationHeader(): Pair<String, String> {
        return AuthUtils.getAuthenticationHeader()
    }

    companion object {
        private const val TAG = "SigningService"
        const val SIGNING_RETURN_URL = "https://docusign/"
        const val AUTHENTICATION_METHOD_PASSWORD = "Password"
        const val AUTHENTICATION_METHOD_EMAIL = "Email"
    }
}
