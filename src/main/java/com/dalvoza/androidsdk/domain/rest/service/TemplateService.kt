/*
 * Reads templates through the generated TemplatesApi: a paged list filtered by folders and user, a
 * single template with optional extra sections, and one recipient's tabs. Every method makes a
 * random trace token, builds a client bound to it, and passes the call to wrapSingle under the
 * same token. Authentication comes from AuthUtils through the two overrides.
 */
package com.dalvoza.androidsdk.domain.rest.service

import android.text.TextUtils
import com.dalvoza.androidsdk.core.network.DSMSwaggerClientService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.dsmodels.DSTemplateFilter
import com.dalvoza.androidsdk.dsmodels.DSTemplatesFilter
import com.dalvoza.esign.api.TemplatesApi
import com.dalvoza.esign.model.EnvelopeTemplate
import com.dalvoza.esign.model.EnvelopeTemplateResults
import com.dalvoza.esign.model.Tabs
import io.reactivex.Single
import java.util.UUID
import kotlin.Pair

class TemplateService : DSMSwaggerClientService() {
    private fun getTemplatesApi(traceToken: String): TemplatesApi {
        return createSwaggerApiClient(traceToken).createService(TemplatesApi::class.java)
    }

    fun getTemplates(accountId: String, userId: String, filter: DSTemplatesFilter): Single<EnvelopeTemplateResults> {
        // Folder ids are joined with commas, e.g. [a, b, c] gives "a,b,c"; a null or empty list
        // leaves folderIds null.
        var folderIds: String? = null
        val folderIdsList = filter.folder_ids
        if (folderIdsList != null) {
            for ((i, folderId) in folderIdsList.withIndex()) {
                var prefix = "$folderId"
                if (i != folderIdsList.size - 1) {
                    prefix += ","
                }
                folderIds = "${folderIds ?: ""}$prefix"
            }
        }

        val traceToken = UUID.randomUUID().toString()
        // An empty userId becomes null; a non-empty one must be in UUID form or UUID.fromString
        // throws IllegalArgumentException here, before any Single exists.
        val userIdUUID = if (!TextUtils.isEmpty(userId)) {
            UUID.fromString(userId)
        } else null

        // The positional arguments put filter.count, folderIds, ascending order by name and
        // filter.start_position into their slots; every other slot is null.
        return wrapSingle(TAG, traceToken) {
            getTemplatesApi(traceToken)
                    .templatesGetTemplates(accountId, filter.count, null, null, folderIds,
                            null, null, null, null, null, null, null,
                            ORDER_ASC, ORDER_BY_NAME, null, null, null, filter.start_position,
                            null, null, null, null, null,
                            userIdUUID)
        }
    }

    fun getTemplate(accountId: String, templateId: String, filter: DSTemplateFilter?): Single<EnvelopeTemplate> {
        // With a null filter or no flags set, the empty string is sent as the include value.
        var include = ""
        if (filter != null) {
            // Include names always follow this fixed order, so includeDocuments plus includeTabs
            // gives "documents,tabs", and includeTabs alone gives "tabs".
            val includes = java.util.ArrayList<String>()
            if (filter.includeDocuments)
                includes.add("documents")
            if (filter.includeTabs)
                includes.add("tabs")
            if (filter.includePowerForms)
                includes.add("powerforms")
            if (filter.includeTemplateFavoriteStatus)
                includes.add("favorite_template_status")

            for ((i, inc) in includes.withIndex()) {
                var prefix = "$inc"
                if (i != includes.size - 1) {
                    prefix += ","
                }
                include = "$include$prefix"
            }

        }

        val traceToken = UUID.randomUUID().toString()
        return wrapSingle(TAG, traceToken) {
            getTemplatesApi(traceToken)
                    .templatesGetTemplate(accountId, templateId, include)
        }
    }

    fun getTemplateRecipientTabs(accountId: String, templateId: String, recipientId: String): Single<Tabs> {
        val traceToken = UUID.randomUUID().toString()
        // The generated method takes recipientId before templateId, the reverse of this method's
        // parameter order.
        return wrapSingle(TAG, traceToken) {
            getTemplatesApi(traceToken)
                    .recipientsGetTemplateRecipientTabs(accountId, recipientId, templateId,
                            true, false)
        }
    }

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
        return AuthUtils.isAccessTokenOrPasswordValid()
    }

    override fun getSwaggerClientAuthenticationHeader(): Pair<String, String> {
        return AuthUtils.getAuthenticationHeader()
    }

    companion object {
        private const val TAG = "TemplateService"
        const val ORDER_BY_NAME = "name"
        const val ORDER_ASC = "asc"
    }
}
