/*
 * Retrofit calls that read a user's stored signatures, either the list as
 * UserSignaturesInformation or one signature's image as raw bytes. Unlike the other interfaces
 * here, neither method takes a header map.
 */
package com.dalvoza.androidsdk.domain.rest.api

import com.dalvoza.esign.model.UserSignaturesInformation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

internal interface UserSignatureApi {
    /**
     * Path parameters bind by name, so their order in the method signature does not have to match
     * the URL. A null include_chrome leaves the query parameter out.
     */
    @Headers("Content-Type:image/png")
    @GET("v2.1/accounts/{accountId}/users/{userId}/signatures/{signatureId}/{imageType}")
    fun userSignaturesGetUserSignatureImage(@Path("accountId") accountId: String,
                                            @Path("imageType") imageType: String,
                                            @Path("signatureId") signatureId: String,
                                            @Path("userId") userId: String,
                                            @Query("include_chrome") include_chrome: Boolean?
    ): Call<ResponseBody>

    /**
     * A null stampType leaves stamp_type out of the query.
     */
    @GET("v2.1/accounts/{accountId}/users/{userId}/signatures")
    fun userSignaturesGetUserSignatures(@Path("accountId") accountId: String,
                                            @Path("userId") userId: String,
                                            @Query("stamp_type") stampType: String?
    ): Call<UserSignaturesInformation>
}
