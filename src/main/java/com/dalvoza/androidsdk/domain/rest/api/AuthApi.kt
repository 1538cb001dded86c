/*
 * Retrofit interface for the OAuth token and user-info endpoints, each returning an RxJava
 * Observable. Callers pass every header per call through a map.
 */
package com.dalvoza.androidsdk.domain.rest.api

import com.dalvoza.androidsdk.domain.rest.model.AuthToken
import com.dalvoza.androidsdk.domain.rest.model.UserInfo
import io.reactivex.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST

internal interface AuthApi {
    /**
     * FormUrlEncoded sends the FieldMap entries as an application/x-www-form-urlencoded body.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    fun fetchAuthToken(@HeaderMap headers: Map<String, String>,
                       @FieldMap body : Map<String, String>): Observable<AuthToken>

    @GET("/oauth/userinfo")
    fun fetchUserInfo(@HeaderMap headers: Map<String, String>): Observable<UserInfo>
}
