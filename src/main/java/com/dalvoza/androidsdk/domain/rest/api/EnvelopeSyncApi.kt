/*
 * Retrofit calls that push offline-signed envelope data. One call creates an envelope with
 * documents and signature or initials images, and the other updates an existing envelope's
 * recipients and tabs.
 */
package com.dalvoza.androidsdk.domain.rest.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

internal interface EnvelopeSyncApi {
    /**
     * Both file lists become separate parts of one multipart request, next to the envelope JSON
     * part. An empty list adds no parts.
     */
    @Multipart
    @POST("v2.1/accounts/{accountId}/envelopes")
    fun createEnvelopeWithSignInitialImage(@HeaderMap headers: Map<String, String>,
                                           @Path("accountId") accountId: String,
                                           @Part("envelope") envelopeJson: RequestBody,
                                           @Part files: List<MultipartBody.Part>,
                                           @Part imageFiles: List<MultipartBody.Part>): Call<ResponseBody>

    /**
     * offline_signing=true is fixed in the path. The recipients JSON goes in a part named
     * "recipients", and the image parts follow it.
     */
    @Multipart
    @PUT("v2.1/accounts/{accountId}/envelopes/{envelopeId}/recipients?offline_signing=true")
    fun updateEnvelopeWithRecipientAndTabs(@HeaderMap headers: Map<String, String>,
                                           @Path("accountId") accountId: String,
                                           @Path("envelopeId") envelopeId: String,
                                           @Part("recipients") envelopeRecipientsJson: RequestBody,
                                           @Part imageFiles: List<MultipartBody.Part>): Call<ResponseBody>
}
