package com.dalvoza.androidsdk.domain.rest.service

import com.dalvoza.androidsdk.core.network.DSMSwaggerClientService
import com.dalvoza.androidsdk.domain.rest.api.UserSignatureApi
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.esign.model.UserSignaturesInformation

import io.reactivex.Single

import java.util.UUID

import okhttp3.ResponseBody

class UserSignatureService : DSMSwaggerClientService() {

    private val TAG: String = UserSignatureService::class.java.simpleName

    /**
     * Builds a new client per call so each request carries its own trace token.
     */
    private fun getUserSignatureApi(traceToken: String) =
        createSwaggerApiClient(traceToken).createService(UserSignatureApi::class.java)

    /**
     * Gets the user signature list from DocuSign, a representation of
     * [UserSignaturesInformation]
     *
     * @param [accountId] the id of the account
     * @param [userId] the id of the user
     *
     * @return The user signature list of the supplied user
     */
    fun getUserSignatures(
        accountId: String,
        userId: String
    ): Single<UserSignaturesInformation> {
        // A fresh token per call, passed to both wrapSingle and the client, ties this request to
        // its own trace.
        val swaggerApiTraceToken = UUID.randomUUID().toString()
        return wrapSingle(TAG, swaggerApiTraceToken) {
            getUserSignatureApi(swaggerApiTraceToken)
                .userSignaturesGetUserSignatures(
                    accountId,
                    userId,
                    "signature"
                )
        }
    }

    /**
     * Downloads the user signature image from DocuSign for the supplied
     * signature and image types
     * @param [accountId] the id of the account
     * @param [userId] the id of the user
     * @param [imageType] the type of the signature image
     * @param [signatureId] the id of the signature
     *
     * @return The [ResponseBody] containing the signature image
     */
    fun getUserSignatureImage(
        accountId: String,
        userId: String,
        imageType: String,
        signatureId: String
    ): Single<ResponseBody> {
        val swaggerApiTraceToken = UUID.randomUUID().toString()
        return wrapSingle(TAG, swaggerApiTraceToken) {
            // Arguments follow the API's order (account, image type, signature, user), not this
            // method's order, so swapping them would silently send ids in the wrong slots.
            getUserSignatureApi(swaggerApiTraceToken)
                .userSignaturesGetUserSignatureImage(
                    accountId,
                    imageType,
                    signatureId,
                    userId,
                    true
                )
        }
    }

    /**
     * Both auth hooks read from AuthUtils, so this service shares the SDK's current session.
     */
    override fun getSwaggerClientAuthenticationHeader(): Pair<String, String> = AuthUtils.getAuthenticationHeader()

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> = AuthUtils.isAccessTokenOrPasswordValid()
}
