// Replacement for the eSign REST client (not available here), EnvelopesApi: written from the SDK's calls; only the calls the SDK makes.
package com.dalvoza.esign.api;

import com.dalvoza.esign.model.ConsumerDisclosure;
import com.dalvoza.esign.model.Envelope;
import com.dalvoza.esign.model.RecipientViewRequest;
import com.dalvoza.esign.model.Tabs;
import com.dalvoza.esign.model.UserSignature;
import com.dalvoza.esign.model.ViewUrl;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Envelope calls. Paths are relative to the .../restapi/ base URL; null queries are left out. */
public interface EnvelopesApi {

    /** include is a comma-separated list, e.g. "documents,recipients,tabs,custom_fields". */
    @GET("v2.1/accounts/{accountId}/envelopes/{envelopeId}")
    Call<Envelope> envelopesGetEnvelope(@Path("accountId") String accountId,
                                        @Path("envelopeId") String envelopeId,
                                        @Query("advanced_update") Boolean advancedUpdate,
                                        @Query("include") String include);

    @GET("v2.1/accounts/{accountId}/envelopes/{envelopeId}/recipients/{recipientId}/tabs")
    Call<Tabs> recipientsGetRecipientTabs(@Path("accountId") String accountId,
                                          @Path("envelopeId") String envelopeId,
                                          @Path("recipientId") String recipientId,
                                          @Query("include_anchor_tab_locations") Boolean includeAnchorTabLocations,
                                          @Query("include_metadata") Boolean includeMetadata);

    @GET("v2.1/accounts/{accountId}/envelopes/{envelopeId}/recipients/{recipientId}/signature")
    Call<UserSignature> recipientsGetRecipientSignature(@Path("accountId") String accountId,
                                                        @Path("envelopeId") String envelopeId,
                                                        @Path("recipientId") String recipientId);

    @GET("v2.1/accounts/{accountId}/envelopes/{envelopeId}/recipients/{recipientId}/consumer_disclosure")
    Call<ConsumerDisclosure> consumerDisclosureGetConsumerDisclosureEnvelopeIdRecipientId(
            @Path("accountId") String accountId,
            @Path("envelopeId") String envelopeId,
            @Path("recipientId") String recipientId,
            @Query("langCode") String langCode);

    @POST("v2.1/accounts/{accountId}/envelopes/{envelopeId}/views/recipient")
    Call<ViewUrl> viewsPostEnvelopeRecipientView(@Path("accountId") String accountId,
                                                 @Path("envelopeId") String envelopeId,
                                                 @Body RecipientViewRequest recipientViewRequest);
}
