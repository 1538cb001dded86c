// Replacement for the eSign REST client (not available here), AuthenticationApi: written from the SDK's calls; only the calls the SDK makes.
package com.dalvoza.esign.api;

import com.dalvoza.esign.model.LoginInformation;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Legacy login information. The path is relative to the .../restapi/ base URL; null queries are left out. */
public interface AuthenticationApi {

    @GET("v2.1/login_information")
    Call<LoginInformation> loginInformationGetLoginInformation(
            @Query("api_password") Boolean apiPassword,
            @Query("embed_account_id_guid") Boolean embedAccountIdGuid,
            @Query("include_account_id_guid") Boolean includeAccountIdGuid,
            @Query("login_settings") String loginSettings);
}
