package com.dalvoza.androidsdk.domain.rest.service

import com.dalvoza.androidsdk.core.network.DSMSwaggerClientService
import com.dalvoza.androidsdk.domain.models.EnvelopeFilter
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.esign.api.EnvelopesApi
import com.dalvoza.esign.model.ConsumerDisclosure
import com.dalvoza.esign.model.Envelope
import com.dalvoza.esign.model.Tabs
import com.dalvoza.esign.model.UserSignature

import io.reactivex.Single

import java.util.UUID

/**
 * Rest Service that handles envelope api calls.
 */
class EnvelopeService : DSMSwaggerClientService() {

    private val TAG: String = EnvelopeService::class.java.simpleName
    /**
     * Consumer disclosure is always requested in this language; callers cannot choose another.
     */
    private val LANGUAGE_CODE_ENGLISH : String = "en"

    /**
     * Initializes [EnvelopesApi] service.
     * @param traceToken An unique string value used to identify network calls for debugging purpose.
     */
    private fun getEnvelopesApi(traceToken: String): EnvelopesApi =
        createSwaggerApiClient(traceToken).createService(EnvelopesApi::class.java)

    /**
     * Gets the status and high-level information for a specified envelope.
     * @param accountId The account ID.
     * @param envelopeId The envelope's GUID.
     * @param filter Optional EnvelopeFilter model to filter the envelope fetch
     * @return single which emits an Envelope object if the operation is successful else emits an error.
     */
    fun getEnvelope(accountId: String, envelopeId: String, filter: EnvelopeFilter?): Single<Envelope> {
        // Stays empty when filter is null or no flag is set, and the empty string is then passed
        // as include.
        var include = ""
        if (filter != null) {
            // Entries always follow this fixed order: documents, recipients, tabs, custom_fields.
            val listToBeIncluded = mutableListOf<String>()
            if (filter.includeDocuments) {
                listToBeIncluded.add("documents")
            }

            if (filter.includeRecipients) {
                listToBeIncluded.add("recipients")
            }

            if (filter.includeTabs) {
                listToBeIncluded.add("tabs")
            }

            if (filter.includeCustomFields) {
                listToBeIncluded.add("custom_fields")
            }

            var count = 0
            // Joins the entries with commas and no trailing comma; e.g. includeDocuments and
            // includeTabs set gives "documents,tabs", and all four set gives
            // "documents,recipients,tabs,custom_fields".
            for (entry: String in listToBeIncluded) {
                val value = entry
                include += if (count == listToBeIncluded.size-1) value else "$value,"
                count++
            }
        }
        // Handed both to wrapSingle and to the API client, so each call is traced by its own
        // token.
        val traceToken = UUID.randomUUID().toString()
        return wrapSingle(TAG, traceToken) {
            // A new client is built for each call because createSwaggerApiClient takes the
            // per-call trace token.
            getEnvelopesApi(traceToken).envelopesGetEnvelope(
                accountId,
                envelopeId,
                false,
                include
            )
        }
    }

    /**
     * Gets the tabs information for a recipient in an envelope.
     * @param accountId The account ID.
     * @param envelopeId The envelope's GUID.
     * @param recipientId The ID of the recipient.
     * @return single which emits a Tabs object if the operation is successful else emits an error.
     */
    fun getRecipientTabs(
        accountId: String, envelopeId: String, recipientId: String
    ): Single<Tabs> {
        val traceToken = UUID.randomUUID().toString()
        return wrapSingle(TAG, traceToken) {
            getEnvelopesApi(traceToken).recipientsGetRecipientTabs(
                accountId,
                envelopeId,
                recipientId,
                true,
                false
            )
        }
    }

    /**
     * Gets the information for a recipient's signature.
     * @param accountId The account ID.
     * @param envelopeId The envelope's GUID.
     * @param recipientId The ID of the recipient.
     * @return single which emits a UserSignature object if the operation is successful else emits an error.
     */
    fun getRecipientSignature(
        accountId: String, envelopeId: String, recipientId: String
    ): Single<UserSignature> {
        val traceToken = UUID.randomUUID().toString()
        return wrapSingle(TAG, traceToken) {
            getEnvelopesApi(traceToken).recipientsGetRecipientSignature(
                accountId,
                envelopeId,
                recipientId
            )
        }
    }

    /**
     * Gets the information for a recipient's consumer disclosure information.
     * @param accountId The account ID.
     * @param envelopeId The envelope's GUID.
     * @param recipientId The ID of the recipient.
     * @return single which emits a ConsumerDisclosure object if the operation is successful
     * else emits an error.
     */
    fun getRecipientConsumerDisclosure(
        accountId: String, envelopeId: String, recipientId: String
    ): Single<ConsumerDisclosure> {
        val traceToken = UUID.randomUUID().toString()
        return wrapSingle(TAG, traceToken) {
            getEnvelopesApi(traceToken).consumerDisclosureGetConsumerDisclosureEnvelopeIdRecipientId(
                accountId,
                envelopeId,
                recipientId,
                LANGUAGE_CODE_ENGLISH
            )
        }
    }

    /**
     * Same header pair that the Retrofit-based services add by hand, taken from
     * AuthUtils.getAuthenticationHeader.
     */
    override fun getSwaggerClientAuthenticationHeader(): Pair<String, String> =
        AuthUtils.getAuthenticationHeader()

    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> =
        AuthUtils.isAccessTokenOrPasswordValid()
}
