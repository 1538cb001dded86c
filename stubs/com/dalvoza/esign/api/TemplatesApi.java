// Replacement for the eSign REST client (not available here), TemplatesApi: written from the SDK's calls; only the calls the SDK makes.
package com.dalvoza.esign.api;

import com.dalvoza.esign.model.EnvelopeTemplate;
import com.dalvoza.esign.model.EnvelopeTemplateResults;
import com.dalvoza.esign.model.Tabs;
import java.util.UUID;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Template calls. Paths are relative to the .../restapi/ base URL; null queries are left out. */
public interface TemplatesApi {

    /** Lists templates; the query parameters come in alphabetical order of their REST names. */
    @GET("v2.1/accounts/{accountId}/templates")
    Call<EnvelopeTemplateResults> templatesGetTemplates(
            @Path("accountId") String accountId,
            @Query("count") Integer count,
            @Query("created_from_date") String createdFromDate,
            @Query("created_to_date") String createdToDate,
            @Query("folder_ids") String folderIds,
            @Query("folder_types") String folderTypes,
            @Query("from_date") String fromDate,
            @Query("include") String include,
            @Query("is_deleted_template_only") String isDeletedTemplateOnly,
            @Query("is_download") String isDownload,
            @Query("modified_from_date") String modifiedFromDate,
            @Query("modified_to_date") String modifiedToDate,
            @Query("order") String order,
            @Query("order_by") String orderBy,
            @Query("search_fields") String searchFields,
            @Query("search_text") String searchText,
            @Query("shared_by_me") String sharedByMe,
            @Query("start_position") Integer startPosition,
            @Query("template_ids") String templateIds,
            @Query("to_date") String toDate,
            @Query("used_from_date") String usedFromDate,
            @Query("used_to_date") String usedToDate,
            @Query("user_filter") String userFilter,
            @Query("user_id") UUID userId);

    /** include is a comma-separated list, e.g. "documents,tabs". */
    @GET("v2.1/accounts/{accountId}/templates/{templateId}")
    Call<EnvelopeTemplate> templatesGetTemplate(@Path("accountId") String accountId,
                                                @Path("templateId") String templateId,
                                                @Query("include") String include);

    /** Note the order: the recipient id comes before the template id. */
    @GET("v2.1/accounts/{accountId}/templates/{templateId}/recipients/{recipientId}/tabs")
    Call<Tabs> recipientsGetTemplateRecipientTabs(@Path("accountId") String accountId,
                                                  @Path("recipientId") String recipientId,
                                                  @Path("templateId") String templateId,
                                                  @Query("include_anchor_tab_locations") Boolean includeAnchorTabLocations,
                                                  @Query("include_metadata") Boolean includeMetadata);
}
