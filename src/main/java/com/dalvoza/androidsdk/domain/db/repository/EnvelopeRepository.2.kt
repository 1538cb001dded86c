package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeCustomFields
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeDocument
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeRecipient
import com.dalvoza.androidsdk.domain.util.CustomFieldType
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.domain.util.Utils
import com.dalvoza.androidsdk.dsmodels.DSCustomFields
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSDocumentInsertAtPosition
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import io.reactivex.Single
import java.net.URI
import java.util.UUID

/**
 * Writes envelope documents, custom fields and recipients into the local database. The public
 * methods wrap this work in a Single, and each one uses a new EnvelopeRepository instance.
 */
internal class EnvelopeRepository : IDisposableHandler {

    companion object {
        internal val TAG: String = EnvelopeRepository::class.java.simpleName
    }

    /**
     * To cache all of the documents of an Envelope
     *
     * @param dsDocuments the [DSDocument]s to cache
     * @param envelopeId the id of the envelope
     *
     */
    fun cacheDSEnvelopeDocument(dsDocuments: List<DSDocument>?, envelopeId: String, copyFiles: Boolean = false) {
        // Null or empty input caches nothing. The dao is not even looked up.
        if (dsDocuments.isNullOrEmpty()) {
            return
        }
        // When docusignDb is null the dao is null, and every insert below becomes a silent no-op.
        val envelopeDocumentDao = DSMDomain.getInstance().docusignDb?.envelopeDocumentDao()
        for (dsDocument in dsDocuments) {
            val document = DbEnvelopeDocument(
                    envelopeId = envelopeId,
                    documentId = dsDocument.documentId,
                    name = dsDocument.name,
                    order = dsDocument.order,
                    pages = dsDocument.pages,
                    size = dsDocument.size ?: 0L,
                    uri = dsDocument.uri
            )

            // With copyFiles, the stored uri and size come from Utils.copyFiles and replace the
            // values from the DSDocument. Without it, a null size is stored as 0.
            if (copyFiles) {
                val copyData = Utils.copyFiles(dsDocument.uri)
                document.uri = copyData.first
                document.size = copyData.second
            }
            envelopeDocumentDao?.insertDocument(document)
        }
    }

    /**
     * Builds the cached document list, optionally adding one more document from pdfToAddUri at the
     * start or end. The added document is stored only when both pdfToAddUri and
     * insertPdfAtPosition are non-null. Otherwise the given documents are stored as they are.
     * Returns at once on a null or empty list, so nothing is added to an envelope with no
     * documents.
     */
    fun cacheDSEnvelopeDocument(dsDocuments: List<DSDocument>?, pdfToAddUri: URI?, insertPdfAtPosition: DSDocumentInsertAtPosition?, envelopeId: String, copyFiles: Boolean = false) {
        if (dsDocuments.isNullOrEmpty()) {
            return
        }

        val envelopeDocumentDao = DSMDomain.getInstance().docusignDb?.envelopeDocumentDao()

        // Null when no position is given. This makes the branch below fall through to caching the
        // original list.
        val insertAtBeginning = insertPdfAtPosition?.let {
            it == DSDocumentInsertAtPosition.BEGINNING
        }
        var docToAddAtEndCopy: DSDocument? = null

        // New id is one past the largest numeric documentId. For ids "1", "4", "2" it is "5".
        // toLong() throws NumberFormatException on a non-numeric id, and the exception is not
        // caught here.
        if (pdfToAddUri != null) {
            var maxDocumentId = 0L
            for (dsDocument in dsDocuments) {
                // A null order stays null because of ?.plus.
                dsDocument.order = dsDocument.order?.plus(1)
                maxDocumentId = maxOf(maxDocumentId, dsDocument.documentId.toLong())
            }
            docToAddAtEndCopy = DSDocument.Builder()
                    .documentId((maxDocumentId + 1).toString())
                    .uri(pdfToAddUri.toString())
                    .name("AttachDocument")
                    .build()
        }

        val docList = ArrayList<DSDocument>()
        if (docToAddAtEndCopy != null && insertAtBeginning != null) {
            if (insertAtBeginning) {
                // Added document takes order 1 and goes first in docList. The loop below moves
                // every non-null order up by one more.
                docToAddAtEndCopy.order = 1
                for (dsDocument in dsDocuments) {
                    dsDocument.order = dsDocument.order?.plus(1)
                }
                docList.add(docToAddAtEndCopy)
                docList.addAll(dsDocuments)
            } else {
                // Null orders are skipped. With no orders set the maximum stays 0, so the added
                // document gets order 1.
                var maxOrderNumber = 0
                for (dsDocument in dsDocuments) {
                    dsDocument.order?.let { order ->
                        maxOrderNumber = maxOf(maxOrderNumber, order)
                    }
                }
                // Example: orders 2 and 3 give the added document order 4, placed last in docList.
                docToAddAtEndCopy.order = maxOrderNumber + 1
                docList.addAll(dsDocuments)
                docList.add(docToAddAtEndCopy)
            }
        } else {
            docList.addAll(dsDocuments)
        }

        for (dsDocument in docList) {
            val document = DbEnvelopeDocument(
                    envelopeId = envelopeId,
                    documentId = dsDocument.documentId,
                    name = dsDocument.name,
                    order = dsDocument.order,
                    pages = dsDocument.pages,
                    size = dsDocument.size ?: 0L,
                    uri = dsDocument.uri
            )

            // Same copy rule as the single-list overload: the uri and size come from the copy
            // result.
            if (copyFiles) {
                val copyData = Utils.copyFiles(dsDocument.uri)
                document.uri = copyData.first
                document.size = copyData.second
            }
            envelopeDocumentDao?.insertDocument(document)
        }
    }

    /**
     * To cache all of the custom fields of an Envelope
     *
     * @param dsCustomFields the [DSCustomFields] to cache
     * @param envelopeId the id of the envelope
     *
     */
    private fun cacheDSCustomFields(dsCustomFields: DSCustomFields?, envelopeId: String) {
        val envelopeCustomFieldsDao = DSMDomain.getInstance().docusignDb?.envelopeCustomFieldsDao()

        // A null DSCustomFields, or null or empty field lists, inserts nothing. List and text
        // fields are stored in one dao, told apart by fieldType.
        if (dsCustomFields != null) {
            val listCustomField = dsCustomFields.listCustomFields
            val textCustomFields = dsCustomFields.textCustomFields

            // Cache List Custom Fields
            if (listCustomField != null && listCustomField.isNotEmpty()) {
                for (customField in listCustomField) {
                    val envelopeCustomFields = DbEnvelopeCustomFields(
                            envelopeId = envelopeId,
                            fieldType = CustomFieldType.LIST,
                            fieldId = customField.fieldId,
                            name = customField.name,
                            show = customField.show,
                            required = customField.required,
                            value = customField.value,
                            listItems = customField.listItems
                    )
                    envelopeCustomFieldsDao?.insertCustomFields(envelopeCustomFields)
                }
            }

            // Cache Text Custom Fields
            if (textCustomFields != null && textCustomFields.isNotEmpty()) {
                for (customField in textCustomFields) {
                    // Text fields have no list items, so listItems is always stored as null.
                    val envelopeCustomFields = DbEnvelopeCustomFields(
                            envelopeId = envelopeId,
                            fieldType = CustomFieldType.TEXT,
                            fieldId = customField.fieldId,
                            name = customField.name,
                            show = customField.show,
                            required = customField.required,
                            value = customField.value,
                            listItems = null
                    )
                    envelopeCustomFieldsDao?.insertCustomFields(envelopeCustomFields)
                }
            }
        }
    }

    /**
     * To cache an [DSEnvelopeRecipient] of an Envelope
     *
     * @param envelopeRecipient the [DSEnvelopeRecipient] to cache
     * @param envelopeId the id of the envelope
     *
     */
    private fun cacheDSEnvelopeRecipient(envelopeRecipient: DSEnvelopeRecipient, envelopeId: String) {

        val envelopeRecipientDao = DSMDomain.getInstance().docusignDb?.envelopeRecipientDao()
        // A missing routingOrder is stored as 1. When offlineAttributes is null, all six offline
        // columns are stored as null.
        envelopeRecipientDao?.insertRecipient(DbEnvelopeRecipient(
                envelopeId = envelopeId,
                recipientId = envelopeRecipient.recipientId,
                clientUserId = envelopeRecipient.clientUserId,
                type = envelopeRecipient.type,
                routingOrder = envelopeRecipient.routingOrder ?: 1,
                email = envelopeRecipient.email,
                signerName = envelopeRecipient.signerName,
                hostEmail = envelopeRecipient.hostEmail,
                hostName = envelopeRecipient.hostName,
                status = envelopeRecipient.status,
                deliveryMethod = envelopeRecipient.deliveryMethod,
                signedDate = envelopeRecipient.signedDate,
                signedOffline = envelopeRecipient.signedOffline,
                gpsLatitude = envelopeRecipient.offlineAttributes?.gpsLatitude,
                gpsLongitude = envelopeRecipient.offlineAttributes?.gpsLongitude,
                deviceModel = envelopeRecipient.offlineAttributes?.deviceModel,
                deviceName = envelopeRecipient.offlineAttributes?.deviceName,
                accountESignId = envelopeRecipient.offlineAttributes?.accountESignId,
                offlineSigningHash = envelopeRecipient.offlineAttributes?.offlineSigningHash,
                signWithPhotoImage = envelopeRecipient.signWithPhotoImage,
                userId = envelopeRecipient.userId,
                recipientIdGuid = envelopeRecipient.recipientIdGuid,
                signingGroupId = envelopeRecipient.signingGroupId,
                signingGroupName = envelopeRecipient.signingGroupName,
                recipientSignatureProvider = RecipientUtils.getSignatureProvider(envelopeRecipient.recipientSignatureProviders),
                note = envelopeRecipient.note,
                role = envelopeRecipient.roleName,
                emailBody = envelopeRecipient.emailBody,
                emailSubject = envelopeRecipient.emailSubject,
                emailSupportedLanguage=envelopeRecipient.emailSupportedLanguage,
                eSignAgreement = envelopeRecipient.eSignAgreement,
                ipsType = envelopeRecipient.ipsType,
                canSignOffline = envelopeRecipient.canSignOffline,
                signInEachLocation = envelopeRecipient.signInEachLocation
        ))
    }

    /**
     * This gets the [Single] that maps the [DSTemplateDefinition] into the [DSEnvelope],
     * then process and cache it.
     *
     * @return returns the [Single] which returns the envelopeId
     */
    fun getCacheTemplateSingle(template: DSTemplateDefinition, pdfToAddUri: URI?, insertPdfAtPosition: DSDocumentInsertAtPosition?): Single<String> {
        // The work runs on each subscription, not when the Single is built. Each subscription
        // generates a fresh envelopeId, so subscribing twice caches two envelopes.
        return Single.create { emitter ->
            try {
                val envelopeId = UUID.randomUUID().toString()
                EnvelopeRepository().cacheEnvelope(template, pdfToAddUri, insertPdfAtPosition, envelopeId)
                emitter.onSuccess(envelopeId)
            } catch (e: Exception) {
                // Any Exception is logged under TAG and passed to the subscriber as an error
                // rather than thrown.
                DSMLog.e(TAG, e)
                emitter.onError(e)
            }
        }
    }

    /**
     * Cache a [DSEnvelope] that will be sent to DocuSign for creation
     *
     * @return returns the [Single] which returns the envelopeId
     */
    fun getCacheEnvelopeSingle(envelope: DSEnvelope): Single<String> {
        // The envelope is cached under its own envelopeId, and that same id is emitted.
        return Single.create { emitter ->
            try {
                EnvelopeRepository().cacheEnvelope(envelope, envelope.envelopeId)
                emitter.onSuccess(envelope.envelopeId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(e)
            }
        }
    }

    /**
     * This gets the [Single] that maps the [DSTemplateDefinition] into an [DSEnvelope] with [DSEnvelopeDefaults],
     * then processes and caches it.
     */
    fun getCacheEnvelopeSingle(template: DSTemplateDefinition, envelopeDefaults: DSEnvelopeDefaults, pdfToAddUri: URI?, insertPdfAtPosition: DSDocumentInsertAtPosition?): Single<String> {
        // Same pattern as getCacheTemplateSingle, with envelopeDefaults also passed to
        // cacheEnvelope. The UUID is created per subscription.
        return Single.create { emitter ->
            try {
                val envelopeId = UUID.randomUUID().toString()
                EnvelopeRepository().cacheEnvelope(template, envelopeDefaults, pdfToAddUri, insertPdfAtPosition, envelopeId)
                emitter.onSuccess(envelopeId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(e)
            }
        }
    }

    /**
     * Updates the document, customField and recipient tables of the old envelopeId with the passed envelope
     * The envelopeId should be the same as the envelopeId of the passed envelope
     *
     * @return returns the [Single] which returns the envelopeId of the passed envelope
     */
    fun updateDSEnvelopeSingle(envelope: DSEnvelope): Single<String> {
        // The id emitted is the passed envelope's own envelopeId.
        return Single.create { emitter ->
            try {
                EnvelopeRepository().updateDSEnvelope(envelope)
                emitter.onSuccess(envelope.envelopeId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(e)
            }
        }
    }


    fun replaceDSEnvelopeSingle(envelope: DSEnvelope, newEnvelopeId: String): Single<String> {
        // The original envelope keeps its id, so it is the one deleted below. newEnvelope carries
        // newEnvelopeId.
        val newEnvelope = DSEnvelope.copyEnvelope(envelope)
        newEnvelope.envelopeId = newEnvelopeId
        return replaceDSEnvelopeSingle(envelope, newEnvelope)
    }

    /**
     * Caches the newEnvelope first followed by deleting the old envelope and all
     * tables related to it
     */
    private fun replaceDSEnvelopeSingle(envelope: DSEnvelope, newEnvelope: DSEnvelope): Single<String> {
        return Single.create<String> { emitter ->
            try {
                // Order matters. If caching the new envelope throws, the delete is never reached
                // and the old envelope stays. If the delete throws, both envelopes remain cached
                // and an error is still emitted.
                EnvelopeRepository().cacheEnvelope(newEnvelope, newEnvelope.envelopeId)
                EnvelopeRepository().deleteEnvelope(envelope)
                emitter.onSuccess(newEnvelope.envelopeId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(e)
            }
        }
    }

    /**
     * Updates the specific EnvelopeRecipient using the passed envelopeRecipient.
     * The old recipient is deleted from the db and the new recipient is inserted instead
     *
     * @param envelopeRecipient the new recipient to cache
     * @param envelopeId its parent envelopeId
     * @return returns the [Single] which should return the recipientId
     */
    fun updateEnvelopeRecipientSingle(envelopeRecipient: DSEnvelopeRecipient, envelopeId: String): Single<String> {
        return Single.create { singleEmitter ->
            try {
                // The delete runs before the insert. A failure in cacheDSEnvelopeRecipient
                // therefore leaves the delete already applied.
                DSMDomain.getInstance().docusignDb?.envelopeRecipientDao()?.deleteRecipient(envelopeId)
                cacheDSEnvelopeRecipient(envelopeRecipient, envelopeId)
                // Emits the passed recipient's recipientId, not the envelopeId.
                singleEmitter.onSuccess(envelopeRecipient.recipientId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                singleEmitter.onError(e)
            }
        }
    }
}
