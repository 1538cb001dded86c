/*
 * Declares Retrofit calls that create envelopes under an account and upload a recipient's
 * signature or initials image. Both create methods POST as multipart requests to the same path,
 * with the JSON in a part named "envelope", and the local variant adds document file parts. Each
 * call returns a Retrofit Call, so the caller chooses between synchronous execute and asynchronous
 * enqueue.
 */
package com.dalvoza.androidsdk.domain.rest.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

internal interface EnvelopeApi {
    @Multipart
    @POST("v2.1/accounts/{accountId}/envelopes")
    fun createEnvelopeFromTemplate(@HeaderMap headers: Map<String, String>,
                                   @Path("accountId") accountId: String,
                                   @Part("envelope") envelopeJson: RequestBody): Call<ResponseBody>

    /**
     * Uses the same endpoint as createEnvelopeFromTemplate. Each MultipartBody.Part in files
     * carries its own headers, so part names and content types come from how the caller built
     * them.
     */
    @Multipart
    @POST("v2.1/accounts/{accountId}/envelopes")
    fun createEnvelopeFromLocalEnvelope(@HeaderMap headers: Map<String, String>,
                                        @Path("accountId") accountId: String,
                                        @Part("envelope") envelopeJson: RequestBody,
                                        @Part files: List<MultipartBody.Part>): Call<ResponseBody>

    /**
     * The image bytes form the whole request body. With Call<Void>, only the response status
     * matters and no body is parsed.
     */
    @PUT("v2.1/accounts/{accountId}/envelopes/{envelopeId}/recipients/{recipientId}/signature_image")
    fun setRecipientSignatureImage(@HeaderMap headers: Map<String, String>,
                                   @Path("accountId") accountId: String,
                                   @Path("envelopeId") envelopeId: String,
                                   @Path("recipientId") recipientId: String,
                                   @Body bytes: RequestBody): Call<Void>

    /**
     * Mirrors setRecipientSignatureImage but targets the initials_image resource.
     */
    @PUT("v2.1/accounts/{accountId}/envelopes/{envelopeId}/recipients/{recipientId}/initials_image")
    fun setRecipientInitialsImage(@HeaderMap headers: Map<String, String>,
                                  @Path("accountId") accountId: String,
                                  @Path("envelopeId") envelopeId: String,
                                  @Path("recipientId") recipientId: String,
                                  @Body bytes: RequestBody): Call<Void>
}
