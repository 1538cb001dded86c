// Replacement for the eSign REST client (not available here), AccountsApi: written from the SDK's calls; only the calls the SDK makes.
package com.dalvoza.esign.api;

import com.dalvoza.esign.model.AccountSettingsInformation;
import com.dalvoza.esign.model.ConsumerDisclosure;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Account settings and the account's consumer disclosure. Paths are relative to the .../restapi/ base URL. */
public interface AccountsApi {

    @GET("v2.1/accounts/{accountId}/settings")
    Call<AccountSettingsInformation> settingsGetSettings(@Path("accountId") String accountId);

    /** Only the non-null settings in the body are sent. The server answers with an empty body. */
    @PUT("v2.1/accounts/{accountId}/settings")
    Call<Void> settingsPutSettings(@Path("accountId") String accountId,
                                   @Body AccountSettingsInformation accountSettingsInformation);

    /** A null langCode leaves the query out (the SDK passes null). */
    @GET("v2.1/accounts/{accountId}/consumer_disclosure")
    Call<ConsumerDisclosure> consumerDisclosureGetConsumerDisclosure(@Path("accountId") String accountId,
                                                                     @Query("langCode") String langCode);
}
