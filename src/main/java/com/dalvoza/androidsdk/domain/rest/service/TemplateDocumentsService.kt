/*
 * Downloads template documents as raw ResponseBody streams, either one document or the template's
 * combined file. The Retrofit interface is created from restRetrofit on first use and then reused.
 * Each download builds the common headers under a new random trace token, forces an octet-stream
 * Content-Type and adds the AuthUtils authentication header. The call itself is then passed to
 * wrapSingle with the same token.
 */
package com.dalvoza.androidsdk.domain.rest.service

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.network.DSMRetrofitService
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.rest.api.TemplateDocumentsApi
import com.dalvoza.androidsdk.domain.util.AuthUtils
import io.reactivex.Single
import java.util.UUID
import okhttp3.ResponseBody

class TemplateDocumentsService : DSMRetrofitService() {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still create only one
     * interface instance.
     */
    private val templateDocumentsApi: TemplateDocumentsApi by lazy {
        initialize()
    }

    private fun initialize(): TemplateDocumentsApi {
        return restRetrofit.create(TemplateDocumentsApi::class.java)
    }

    internal fun getTemplateDocumentsApi(): TemplateDocumentsApi {
        return templateDocumentsApi
    }

    /**
     * Headers are built outside the wrapSingle lambda, so anything thrown by DSMCore.getInstance
     * or AuthUtils propagates from this method call itself rather than through the Single.
     */
    @Throws(DSMCoreException::class)
    fun getTemplateCombinedDocument(accountId: String, templateId: String): Single<ResponseBody> {
        val traceToken = UUID.randomUUID().toString()
        val commonAPIHeaders = DSMUtils.getCommonApiHeaders(DSMCore.getInstance().context, traceToken)
        val authenticationHeader = AuthUtils.getAuthenticationHeader()
        // Setting by key overwrites any value the common headers already held for Content-Type or
        // the authentication header name.
        commonAPIHeaders["Content-Type"] = "application/octet-stream"
        commonAPIHeaders[authenticationHeader.first] = authenticationHeader.second
        return wrapSingle(TAG, traceToken) {
            getTemplateDocumentsApi().getTemplateCombinedDocument(commonAPIHeaders, accountId,
                templateId)
        }
    }

    @Throws(DSMCoreException::class)
    fun getTemplateDocument(accountId: String, templateId: String, documentId: String): Single<ResponseBody> {
        val traceToken = UUID.randomUUID().toString()
        val commonAPIHeaders = DSMUtils.getCommonApiHeaders(DSMCore.getInstance().context, traceToken)
        val authenticationHeader = AuthUtils.getAuthenticationHeader()
        commonAPIHeaders["Content-Type"] = "application/octet-stream"
        commonAPIHeaders[authenticationHeader.first] = authenticationHeader.second
        return wrapSingle(TAG, traceToken) {
            getTemplateDocumentsApi().getTemplateDocument(commonAPIHeaders, accountId,
                templateId,
                documentId)
        }
    }

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
        return AuthUtils.isAccessTokenOrPasswordValid()
    }

    companion object {
        private const val TAG = "TemplateDocumentsService"
    }
}
