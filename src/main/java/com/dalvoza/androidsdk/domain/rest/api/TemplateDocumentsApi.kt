/*
 * Retrofit calls that fetch template documents as raw ResponseBody streams, either one document by
 * id or all documents combined, under the v2 API.
 */
package com.dalvoza.androidsdk.domain.rest.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path

internal interface TemplateDocumentsApi {
    @GET("v2/accounts/{accountId}/templates/{templateId}/documents/{documentId}")
    fun getTemplateDocument(@HeaderMap headers: Map<String, String>,
                            @Path("accountId") accountId: String,
                            @Path("templateId") templateId: String,
                            @Path("documentId") documentId: String): Call<ResponseBody>

    /**
     * Unlike the envelope combined call, this path uses v2 and sets no certificate or watermark
     * query, so neither flag is sent.
     */
    @GET("v2/accounts/{accountId}/templates/{templateId}/documents/combined")
    fun getTemplateCombinedDocument(@HeaderMap headers: Map<String, String>,
                                    @Path("accountId") accountId: String,
                                    @Path("templateId") templateId: String): Call<ResponseBody>
}
