package com.dalvoza.androidsdk.domain.rest.service

import android.content.Context
import android.graphics.Bitmap

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.network.DSMRetrofitService
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.rest.api.EnvelopeApi
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.BitmapUtils

import io.reactivex.Completable
import io.reactivex.Single

import java.util.UUID

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Rest Service that handles custom envelope api calls.
 */
class EnvelopeCustomService : DSMRetrofitService() {

    private val TAG: String = EnvelopeCustomService::class.java.simpleName
    /**
     * Created on first use and then reused for every call; built from the custom Retrofit instance
     * rather than restRetrofit.
     */
    private val envelopeCustomApi by lazy { initializeEnvelopeCustomApi() }

    /**
     * Initializes [EnvelopeApi] service.
     */
    private fun initializeEnvelopeCustomApi(): EnvelopeApi =
        getDSCustomRetrofit().create(EnvelopeApi::class.java)

    /**
     * Update the signature image for a recipient of an envelope.
     * @param accountId The account ID.
     * @param envelopeId The envelope's GUID.
     * @param recipientId The ID of the recipient.
     * @param image The signature image of recipient.
     * @return completable when operation is successful else return error.
     */
    @Throws(DSMCoreException::class)
    fun setRecipientSignatureImage(
        accountId: String, envelopeId: String, recipientId: String, image: Bitmap
    ): Completable {
        val context: Context = DSMCore.getInstance().context
        // A fresh token per call; the same value goes into the headers and to wrapCompletable, so
        // the request and its handling share one identifier.
        val traceToken: String = UUID.randomUUID().toString()
        val headers: MutableMap<String, String> = DSMUtils.getCommonApiHeaders(context, traceToken)
        val authenticationHeader = AuthUtils.getAuthenticationHeader()
        // Set after the common headers, so it replaces any entry with the same name that they
        // already hold.
        headers[authenticationHeader.first] = authenticationHeader.second
        headers["Content-Type"] = "image/png"

        // When the bitmap yields no bytes, the method returns before wrapCompletable and no
        // request is sent.
        val body: RequestBody = BitmapUtils.bitmapToBytes(image)?.let {
            RequestBody.create(MediaType.parse("application/octet-stream"), it)
        } ?: return Completable.error(IllegalArgumentException("Unable to convert image to bytes"))

        return wrapCompletable(TAG, traceToken) {
            envelopeCustomApi.setRecipientSignatureImage(
                headers,
                accountId,
                envelopeId,
                recipientId,
                body
            )
        }
    }

    /**
     * Update the initials image for a recipient of an envelope.
     * @param accountId The account ID.
     * @param envelopeId The envelope's GUID.
     * @param recipientId The ID of the recipient.
     * @param image The initials image of recipient.
     * @return completable when operation is successful else return error.
     */
    @Throws(DSMCoreException::class)
    fun setRecipientInitialsImage(
        accountId: String, envelopeId: String, recipientId: String, image: Bitmap
    ): Completable {
        val context: Context = DSMCore.getInstance().context
        // Same per-call token handling as setRecipientSignatureImage.
        val traceToken: String = UUID.randomUUID().toString()
        val headers: MutableMap<String, String> = DSMUtils.getCommonApiHeaders(context, traceToken)
        val authenticationHeader = AuthUtils.getAuthenticationHeader()
        headers[authenticationHeader.first] = authenticationHeader.second
        headers["Content-Type"] = "image/png"

        // Same early return as for the signature image when no bytes are produced.
        val body: RequestBody = BitmapUtils.bitmapToBytes(image)?.let {
            RequestBody.create(MediaType.parse("application/octet-stream"), it)
        } ?: return Completable.error(IllegalArgumentException("Unable to convert image to bytes"))

        return wrapCompletable(TAG, traceToken) {
            envelopeCustomApi.setRecipientInitialsImage(
                headers,
                accountId,
                envelopeId,
                recipientId,
                body
            )
        }
    }

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> =
        AuthUtils.isAccessTokenOrPasswordValid()
}
