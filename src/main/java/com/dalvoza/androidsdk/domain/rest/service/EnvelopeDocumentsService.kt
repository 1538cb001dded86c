package com.dalvoza.androidsdk.domain.rest.service

import android.content.Context

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.network.DSMRetrofitService
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.rest.api.EnvelopeDocumentsApi
import com.dalvoza.androidsdk.domain.util.AuthUtils

import io.reactivex.Single

import java.util.UUID

import okhttp3.ResponseBody

/**
 * Service which handles api calls related to envelope documents.
 */
class EnvelopeDocumentsService : DSMRetrofitService() {

    private val TAG: String = EnvelopeDocumentsService::class.java.simpleName
    /**
     * Created on first use from restRetrofit and then reused by both document calls.
     */
    private val envelopeDocumentsApi by lazy { initializeEnvelopeDocumentsApi() }

    /**
     * Initializes [EnvelopeDocumentsApi] service.
     */
    private fun initializeEnvelopeDocumentsApi(): EnvelopeDocumentsApi =
        restRetrofit.create(EnvelopeDocumentsApi::class.java)

    /**
     * Gets the combined document of the specified envelope ID.
     * @param accountId The account ID.
     * @param envelopeId The envelope's GUID.
     * @return single which emits the documents of an envelope if successful else emits an error.
     */
    @Throws(DSMCoreException::class)
    fun getEnvelopeCombinedDocument(
        accountId: String, envelopeId: String
    ): Single<ResponseBody> {
        val context: Context = DSMCore.getInstance().context
        // New per call; passed both to the common headers and to wrapSingle, so the request and
        // its result handling carry the same token.
        val traceToken = UUID.randomUUID().toString()
        val headers: MutableMap<String, String> = DSMUtils.getCommonApiHeaders(context, traceToken)
        val authenticationHeader = AuthUtils.getAuthenticationHeader()
        headers["Content-Type"] = "application/octet-stream"
        // Put last, so if the common headers already hold a key of the same name, the
        // authentication value wins.
        headers[authenticationHeader.first] = authenticationHeader.second

        return wrapSingle(TAG, traceToken) {
            envelopeDocumentsApi.getEnvelopeCombinedDocument(headers, accountId, envelopeId)
        }
    }

    /**
     * Gets documents from the specified envelope ID and document ID.
     * @param accountId The account ID.
     * @param envelopeId The envelope's GUID.
     * @param documentId The ID of the envelope's document.
     * @return response body of the document of an envelope if successful.
     */
    @Throws(DSMCoreException::class)
    fun getEnvelopeDocument(
        accountId: String, envelopeId: String, documentId: String
    ): Single<ResponseBody> {
        val context: Context = DSMCore.getInstance().context
        // Same token handling as getEnvelopeCombinedDocument.
        val traceToken = UUID.randomUUID().toString()
        val headers: MutableMap<String, String> = DSMUtils.getCommonApiHeaders(context, traceToken)
        val authenticationHeader = AuthUtils.getAuthenticationHeader()
        headers["Content-Type"] = "application/octet-stream"
        // Added after Content-Type and the common headers, as in getEnvelopeCombinedDocument.
        headers[authenticationHeader.first] = authenticationHeader.second

        return wrapSingle(TAG, traceToken) {
            envelopeDocumentsApi.getEnvelopeDocument(headers, accountId, envelopeId, documentId)
        }
    }

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> =
        AuthUtils.isAccessTokenOrPasswordValid()
}
