/*
 * Retrofit calls that download envelope documents as raw ResponseBody streams, either a single
 * document by id or all documents merged.
 */
package com.dalvoza.androidsdk.domain.rest.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path

internal interface EnvelopeDocumentsApi {
    @GET("v2.1/accounts/{accountId}/envelopes/{envelopeId}/documents/{documentId}")
    fun getEnvelopeDocument(@HeaderMap headers: Map<String, String>,
                            @Path("accountId") accountId: String,
                            @Path("envelopeId") envelopeId: String,
                            @Path("documentId") documentId: String): Call<ResponseBody>

    /**
     * The query string is fixed in the path, so the combined file always excludes the certificate
     * and the watermark, and callers cannot change these flags.
     */
    @GET("v2.1/accounts/{accountId}/envelopes/{envelopeId}/documents/combined?certificate=false&watermark=false")
    fun getEnvelopeCombinedDocument(@HeaderMap headers: Map<String, String>,
                                    @Path("accountId") accountId: String,
                                    @Path("envelopeId") envelopeId: String): Call<ResponseBody>
}
