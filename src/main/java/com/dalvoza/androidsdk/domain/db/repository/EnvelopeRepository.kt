/*
 * Keeps a local database copy of envelopes, spread over separate rows for the envelope, its
 * recipients, their tabs, list-tab items, documents and custom fields, and moves envelopes between
 * that copy, remote services and files in the app's files directory. Write paths split a template
 * definition, a DSEnvelope or an API Envelope into DAO inserts, one table at a time and with no
 * enclosing transaction. The read path rebuilds a DSEnvelope through a chain of private helpers
 * that share one SingleEmitter and one EnvelopePair, and each helper flags isError so the later
 * steps stop. Remote operations wrap service Singles in Single.create, subscribe on the io
 * scheduler and map failures to DSEnvelopeException codes. Download paths stream response bytes
 * into files, plain or encrypted, and record the file paths in the database.
 */
package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.models.DbEnvelope
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeTab
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeTabListItem
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.dsmodels.DSDocumentInsertAtPosition
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.androidsdk.util.SyncStatus
import java.io.IOException
import java.net.URI
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeCustomFields
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeDocument
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeRecipient
import com.dalvoza.androidsdk.domain.util.CustomFieldType
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.domain.util.Utils
import com.dalvoza.androidsdk.dsmodels.DSCustomFields
import com.dalvoza.androidsdk.dsmodels.DSDocument
import io.reactivex.Single
import java.util.UUID
import com.dalvoza.androidsdk.domain.models.EnvelopePair
import com.dalvoza.androidsdk.dsmodels.DSOfflineAttributes
import io.reactivex.SingleEmitter
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeCustomFieldsDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeDocumentDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeTabDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeTabListItemDao
import com.dalvoza.androidsdk.dsmodels.DSListCustomField
import com.dalvoza.androidsdk.dsmodels.DSTabListItem
import com.dalvoza.androidsdk.dsmodels.DSTextCustomField
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeRecipientUpdateResponse
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeSyncResponse
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeSyncService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.util.DSListFilter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeDao
import com.dalvoza.androidsdk.domain.models.EnvelopeFilter
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeCreateResponse
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeCreateService
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeService
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSSyncException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import android.graphics.Bitmap
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.domain.models.Document
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeCustomService
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeDocumentsService
import com.dalvoza.androidsdk.util.PdfUtils
import com.dalvoza.esign.model.UserSignature
import io.reactivex.Completable
import io.reactivex.observers.DisposableCompletableObserver
import okhttp3.ResponseBody
import java.io.FileOutputStream
import io.reactivex.Flowable

/**
 * Holds no state except the CompositeDisposableHandler behind its IDisposableHandler overrides.
 * Every database method fetches its DAO from DSMDomain at the point of use, so it sees the
 * database that is current at that moment. Many of the Single builders create a fresh
 * EnvelopeRepository inside the Single and run the work on it, so that work does not use this
 * instance's disposables.
 */
class EnvelopeRepository : IDisposableHandler {
    companion object {
        /**
         * Used as the document name when the combined document is saved, so that file is named
         * combined.<type> under the account and template folders, for example combined.pdf.
         */
        const val COMBINED_DOCUMENT_NAME = "combined"
        /**
         * Log tag that is passed to every DSMLog call in this class.
         */
        internal val TAG: String = EnvelopeRepository::class.java.simpleName
    }

    /*
     * DB Envelopes:
     * ------------
     */

    @Throws(DSMException::class, DSEnvelopeException::class, IOException::class)
    fun cacheEnvelope(
        dsTemplateDefinition: DSTemplateDefinition,
        pdfToAddUri: URI?,
        insertPdfAtPosition: DSDocumentInsertAtPosition?,
        envelopeId: String
    ) {
        // Template recipients are turned into DSEnvelopeRecipients with builder validation
        // switched off. Null signer name, email, host name, host email and role each become "", a
        // missing routing order becomes 1 and missing tabs become an empty list. After build,
        // every recipient is marked RecipientStatus.SENT and gets the template's per-recipient
        // email body, subject and language. A null recipients list gives null here, which the
        // recipient cache later treats as nothing to write.
        val envelopeRecipients = dsTemplateDefinition.recipients?.map {
            DSEnvelopeRecipient.Builder().apply { validate = false }.recipientId(it.recipientId)
                .signerName(it.signerName ?: "")
                .signerEmail(it.email ?: "").hostName(it.hostName ?: "")
                .hostEmail(it.hostEmail ?: "")
                .type(it.type)
                .routingOrder(it.routingOrder ?: 1)
                .roleName(it.roleName ?: "")
                .tabs(it.tabs ?: mutableListOf()).build().apply {
                    status = RecipientStatus.SENT
                    emailBody = it.emailBody
                    emailSubject = it.emailSubject
                    emailSupportedLanguage = it.emailSupportedLanguage
                }
        }
        // The envelope row is written first, then custom fields, then recipients with their tabs,
        // then documents. There is no transaction around these steps, so an exception part way
        // through leaves the rows that were already written. copyFiles is true, so each template
        // document file is copied and the stored uri and size come from the copy.
        cacheDSEnvelope(dsTemplateDefinition, envelopeId)
        cacheDSCustomFields(dsTemplateDefinition.customFields, envelopeId)
        cacheDSEnvelopeRecipients(envelopeRecipients, envelopeId)
        cacheDSEnvelopeDocument(
            dsTemplateDefinition.documents,
            pdfToAddUri,
            insertPdfAtPosition,
            envelopeId,
            true
        )
    }

    /**
     * Writes only the envelope row for an envelope built from a template plus caller defaults. A
     * non-null blurb or subject in the defaults wins over the template's: a null defaults subject
     * with a template subject "Hello" stores "Hello". The name always comes from
     * envelopeDefaults.envelopeTitle. The row starts as SENT, ADDED_TO_QUEUE, with no
     * server-assigned id and today's date as its creation date.
     */
    @Throws(DSMException::class)
    fun cacheDSEnvelope(
        template: DSTemplateDefinition,
        envelopeDefaults: DSEnvelopeDefaults,
        envelopeId: String
    ) {
        val emailBlurb = envelopeDefaults.emailBlurb ?: template.emailBlurb
        val emailSubject = envelopeDefaults.emailSubject ?: template.emailSubject
        // If no database is available the DAO is null and the insert below is skipped without an
        // error. The same ?. pattern applies in every cache method in this class.
        val dbEnvelopeDao = DSMDomain.getInstance().docusignDb?.envelopeDao()
        val dbEnvelope = DbEnvelope(
            envelopeId = envelopeId,
            envelopeName = envelopeDefaults.envelopeTitle,
            documentsUri = template.uri,
            status = EnvelopeStatus.SENT, // default
            emailBlurb = emailBlurb,
            emailSubject = emailSubject,
            downloadStatus = DownloadStatus.ADDED_TO_QUEUE,
            hasServerAssignedId = false, // default
            brandId = template.brandId,
            envelopeIdStamping = template.envelopeIdStamping,
            createdDateTime = DSMDateUtils.todaysDate // default
        )

        dbEnvelopeDao?.insertEnvelope(dbEnvelope)
    }

    /**
     * EnvelopeDto.buildCustomFields merges the template's fields with the caller's defaults. The
     * result is written through the DSCustomFields overload, which does nothing when it gets null.
     */
    @Throws(DSMException::class)
    private fun cacheDSCustomFields(
        template: DSTemplateDefinition,
        envelopeDefaults: DSEnvelopeDefaults,
        envelopeId: String
    ) {
        cacheDSCustomFields(EnvelopeDto().buildCustomFields(template, envelopeDefaults), envelopeId)
    }

    /**
     * When EnvelopeDto.buildRecipients returns null, no recipients or tabs are cached and no error
     * is raised.
     */
    @Throws(DSMException::class, DSEnvelopeException::class)
    private fun cacheDSRecipients(
        template: DSTemplateDefinition,
        envelopeDefaults: DSEnvelopeDefaults,
        envelopeId: String
    ) {
        EnvelopeDto().buildRecipients(template, envelopeDefaults)?.let {
            cacheDSEnvelopeRecipients(
                it,
                envelopeId
            )
        }
    }

    /**
     * Runs the same four steps as the public template path, but with envelope defaults merged into
     * the envelope row, the custom fields and the recipients. Documents are still copied
     * (copyFiles true), and the attached PDF is placed according to insertPdfAtPosition.
     */
    @Throws(DSMException::class, DSEnvelopeException::class, IOException::class)
    private fun cacheEnvelope(
        template: DSTemplateDefinition,
        envelopeDefaults: DSEnvelopeDefaults,
        pdfToAddUri: URI?,
        insertPdfAtPosition: DSDocumentInsertAtPosition?,
        envelopeId: String
    ) {
        cacheDSEnvelope(template, envelopeDefaults, envelopeId)
        cacheDSCustomFields(template, envelopeDefaults, envelopeId)
        cacheDSRecipients(template, envelopeDefaults, envelopeId)
        cacheDSEnvelopeDocument(template.documents, pdfToAddUri, insertPdfAtPosition, envelopeId, true)
    }

    /**
     * Caches a whole DSEnvelope under the given id. Documents go through the overload whose
     * copyFiles defaults to false, so the stored uris point at the envelope's existing files and
     * no copy is made.
     */
    @Throws(DSMException::class, DSEnvelopeException::class, IOException::class)
    private fun cacheEnvelope(dsEnvelope: DSEnvelope, envelopeId: String) {
        cacheDSEnvelope(dsEnvelope, envelopeId)
        cacheDSCustomFields(dsEnvelope.customFields, envelopeId)
        cacheDSEnvelopeRecipients(dsEnvelope.recipients, envelopeId)
        cacheDSEnvelopeDocument(dsEnvelope.documents, envelopeId)
    }

    /**
     * Rebuilds the envelope row from a DSEnvelope. Nullable values fall back as follows: a missing
     * creation date becomes today, a missing download status becomes DEFAULT and a missing
     * hasServerAssignedId becomes false. Sync status, retry count and transaction id are carried
     * over as they are.
     */
    @Throws(DSMException::class)
    private fun cacheDSEnvelope(dsEnvelope: DSEnvelope, envelopeId: String) {
        val dbEnvelopeDao = DSMDomain.getInstance().docusignDb?.envelopeDao()
        val dbEnvelope = DbEnvelope(
            envelopeId = envelopeId,
            envelopeName = dsEnvelope.envelopeName,
            documentsUri = dsEnvelope.documentsUri,
            status = dsEnvelope.status,
            emailBlurb = dsEnvelope.emailBlurb,
            emailSubject = dsEnvelope.emailSubject,
            createdDateTime = dsEnvelope.createdDateTime ?: DSMDateUtils.todaysDate,
            syncRetryCount = dsEnvelope.syncRetryCount,
            syncStatus = dsEnvelope.syncStatus,
            downloadStatus = dsEnvelope.downloadStatus ?: DownloadStatus.DEFAULT,
            transactionId = dsEnvelope.transactionId,
            hasServerAssignedId = dsEnvelope.hasServerAssignedId ?: false,
            brandId = dsEnvelope.brandId,
            envelopeIdStamping = dsEnvelope.envelopeIdStamping,
            senderName = dsEnvelope.senderName,
            senderEmail = dsEnvelope.senderEmail,
            senderUserId = dsEnvelope.senderUserId
        )

        dbEnvelopeDao?.insertEnvelope(dbEnvelope)
    }

    /**
     * Template-only variant of the envelope row. The template's own name, blurb and subject are
     * used, with the same SENT, ADDED_TO_QUEUE and no-server-id starting values as the defaults
     * variant.
     */
    @Throws(DSMException::class)
    private fun cacheDSEnvelope(dsTemplateDefinition: DSTemplateDefinition, envelopeId: String) {
        val dbEnvelopeDao = DSMDomain.getInstance().docusignDb?.envelopeDao()
        val dbEnvelope = DbEnvelope(
            envelopeId = envelopeId,
            envelopeName = dsTemplateDefinition.name,
            documentsUri = dsTemplateDefinition.uri,
            status = EnvelopeStatus.SENT, // default
            emailBlurb = dsTemplateDefinition.emailBlurb,
            emailSubject = dsTemplateDefinition.emailSubject,
            downloadStatus = DownloadStatus.ADDED_TO_QUEUE,
            hasServerAssignedId = false, // default
            brandId = dsTemplateDefinition.brandId,
            envelopeIdStamping = dsTemplateDefinition.envelopeIdStamping,
            createdDateTime = DSMDateUtils.todaysDate // default
        )

        dbEnvelopeDao?.insertEnvelope(dbEnvelope)
    }

    /**
     * Builds the same row as the DSEnvelope cache path but passes it to updateEnvelope, so the
     * envelope's own envelopeId picks the row. The same fallbacks apply: today's date,
     * DownloadStatus.DEFAULT and hasServerAssignedId false when those values are null.
     */
    @Throws(DSMException::class)
    private fun updateDSEnvelope(dsEnvelope: DSEnvelope) {
        val dbEnvelopeDao = DSMDomain.getInstance().docusignDb?.envelopeDao()
        val dbEnvelope = DbEnvelope(
            envelopeId = dsEnvelope.envelopeId,
            envelopeName = dsEnvelope.envelopeName,
            documentsUri = dsEnvelope.documentsUri,
            status = dsEnvelope.status,
            emailBlurb = dsEnvelope.emailBlurb,
            emailSubject = dsEnvelope.emailSubject,
            createdDateTime = dsEnvelope.createdDateTime ?: DSMDateUtils.todaysDate,
            syncRetryCount = dsEnvelope.syncRetryCount,
            syncStatus = dsEnvelope.syncStatus,
            downloadStatus = dsEnvelope.downloadStatus ?: DownloadStatus.DEFAULT,
            hasServerAssignedId = dsEnvelope.hasServerAssignedId ?: false,
            transactionId = dsEnvelope.transactionId,
            brandId = dsEnvelope.brandId,
            envelopeIdStamping = dsEnvelope.envelopeIdStamping,
            senderName = dsEnvelope.senderName,
            senderEmail = dsEnvelope.senderEmail,
            senderUserId = dsEnvelope.senderUserId
        )

        dbEnvelopeDao?.updateEnvelope(dbEnvelope)
    }

    /**
     * Updates the cached envelope with the given download status.
     */
    @Throws(DSMException::class)
    fun updateDbEnvelopeDownloadStatus(
        envelope: Envelope,
        downloadStatus: DownloadStatus
    ) {
        // The whole row is rebuilt from the API Envelope instead of being read first. envelopeName
        // is filled from emailSubject, syncStatus is reset to DEFAULT and hasServerAssignedId is
        // forced to true. is21CFRPart11 is parsed with Kotlin's toBoolean, which gives true only
        // for "true" in any letter case, and a null value gives false. Columns not named here hold
        // DbEnvelope's constructor defaults in the object passed to updateEnvelope.
        val dbEnvelopeDao = DSMDomain.getInstance().docusignDb?.envelopeDao()
        val dbEnvelope = DbEnvelope(
            envelopeId = envelope.envelopeId,
            envelopeName = envelope.emailSubject,
            documentsUri = envelope.documentsUri,
            status = envelope.status,
            emailBlurb = envelope.emailBlurb,
            emailSubject = envelope.emailSubject,
            createdDateTime = DSMDateUtils.getDate(envelope.createdDateTime),
            syncStatus = SyncStatus.DEFAULT, // default
            downloadStatus = downloadStatus,
            hasServerAssignedId = true, // default
            brandId = envelope.brandId,
            envelopeIdStamping = envelope.envelopeIdStamping,
            senderName = envelope.senderName,
            senderEmail = envelope.senderEmail,
            senderUserId = envelope.senderUserId,
            signerCanSignOnMobile = envelope.signerCanSignOnMobile,
            is21CFRPart11 = envelope.is21CFRPart11?.toBoolean() ?: false
        )

        dbEnvelopeDao?.updateEnvelope(dbEnvelope)
    }

    /**
     * DB Recipients:
     * --------------
     */

    @Throws(DSMException::class)
    private fun cacheDSEnvelopeRecipients(
        envelopeRecipients: List<DSEnvelopeRecipient>?,
        envelopeId: String
    ) {
        // For each recipient, its tabs are written before its own row. A recipient with null tabs
        // gets only its row, and a null list writes nothing.
        envelopeRecipients?.forEach { envelopeRecipient ->
            envelopeRecipient.tabs?.let { cacheDSEnvelopeTabs(it, envelopeId) }
            cacheDSEnvelopeRecipient(envelopeRecipient, envelopeId)
        }
    }

    /**
     * DB Tabs:
     * --------
     */

    @Throws(DSMException::class)
    fun cacheDSEnvelopeTabs(dsTabs: List<DSTab>?, envelopeId: String) {
        // A null or empty list returns at once, without looking up either DAO.
        if (!dsTabs.isNullOrEmpty()) {
            val dbEnvelopeTabDao = DSMDomain.getInstance().docusignDb?.envelopeTabDao()
            val dbEnvelopeTabListItemDao = DSMDomain.getInstance().docusignDb?.envelopeTabListItemDao()

            // One tab row is written per DSTab. tabIdUuid takes the tab's tabId, which is also the
            // key that list items are stored and read back under.
            dsTabs.forEach { dsTab ->
                dbEnvelopeTabDao?.insertTab(
                    DbEnvelopeTab(
                        documentId = dsTab.documentId,
                        recipientId = dsTab.recipientId,
                        envelopeId = envelopeId,
                        xPosition = dsTab.xPosition,
                        yPosition = dsTab.yPosition,
                        height = dsTab.height,
                        width = dsTab.width,
                        type = dsTab.type,
                        tabIdUuid = dsTab.tabId,
                        tabLabel = dsTab.tabLabel,
                        pageNumber = dsTab.pageNumber,
                        name = dsTab.name,
                        dsStampType = dsTab.dsStampType,
                        maxLength = dsTab.maxLength,
                        scaleValue = dsTab.scaleValue,
                        paymentsAvailable = dsTab.paymentsAvailable,
                        disableAutoSize = dsTab.disableAutoSize,
                        font = dsTab.font,
                        fontColor = dsTab.fontColor,
                        fontSize = dsTab.fontSize,
                        anchorString = dsTab.anchorString,
                        anchorUnits = dsTab.anchorUnits,
                        anchorXOffset = dsTab.anchorXOffset,
                        anchorYOffset = dsTab.anchorYOffset,
                        anchorIgnoreIfNotPresent = dsTab.anchorIgnoreIfNotPresent,
                        anchorCaseSensitive = dsTab.anchorCaseSensitive,
                        groupLabel = dsTab.groupLabel,
                        minimumRequired = dsTab.minimumRequired,
                        maximumAllowed = dsTab.maximumAllowed,
                        groupRule = dsTab.groupRule,
                        tabGroupLabel = dsTab.tabGroupLabel,
                        tooltip = dsTab.tooltip,
                        conditionalParentLabel = dsTab.conditionalParentLabel,
                        conditionalParentValue = dsTab.conditionalParentValue,
                        value = dsTab.value,
                        locked = dsTab.locked,
                        validationMessage = dsTab.validationMessage,
                        optional = dsTab.optional,
                        groupName = dsTab.groupName
                    )
                )

                // Only LIST tabs have items written to the list-item table. listItems on other tab
                // types are ignored, and a LIST tab with a null or empty item list writes no
                // items.
                if (dsTab.type == DSTabType.LIST) {
                    val listItems = dsTab.listItems

                    if (!listItems.isNullOrEmpty()) {
                        listItems.forEach { tabListItem ->
                            dbEnvelopeTabListItemDao?.insertTabListItem(
                                DbEnvelopeTabListItem(
                                    envelopeId = envelopeId,
                                    tabIdUuid = dsTab.tabId,
                                    text = tabListItem.text,
                                    value = tabListItem.value,
                                    selected = tabListItem.selected
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * To cache all of the documents of an Envelope
     *
     * @param dsDocuments the [DSDocument]s to cache
     * @param envelopeId the id of the envelope
     *
     */
    fun cacheDSEnvelopeDocument(dsDocuments: List<DSDocument>?, envelopeId: String, copyFiles: Boolean = false) {
        // A null or empty document list writes nothing. With copyFiles false, each row keeps the
        // caller's uri, and a null size is stored as 0.
        if (dsDocuments.isNullOrEmpty()) {
            return
        }
        // Documents are inserted one by one in list order. Their order, pages and size come
        // straight from each DSDocument.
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

            // Utils.copyFiles returns a pair of the copied file's uri and its size. Both replace
            // the values taken from the DSDocument before the row is inserted.
            if (copyFiles) {
                val copyData = Utils.copyFiles(dsDocument.uri)
                document.uri = copyData.first
                document.size = copyData.second
            }
            envelopeDocumentDao?.insertDocument(document)
        }
    }

    /**
     * Variant that can attach an extra PDF to the template's documents and place it at the
     * beginning or the end of the document order.
     */
    fun cacheDSEnvelopeDocument(dsDocuments: List<DSDocument>?, pdfToAddUri: URI?, insertPdfAtPosition: DSDocumentInsertAtPosition?, envelopeId: String, copyFiles: Boolean = false) {
        if (dsDocuments.isNullOrEmpty()) {
            return
        }

        val envelopeDocumentDao = DSMDomain.getInstance().docusignDb?.envelopeDocumentDao()

        // Stays null when no position is given. Otherwise it is true only for
        // DSDocumentInsertAtPosition.BEGINNING.
        val insertAtBeginning = insertPdfAtPosition?.let {
            it == DSDocumentInsertAtPosition.BEGINNING
        }
        var docToAddAtEndCopy: DSDocument? = null

        // The attached PDF gets the next free numeric documentId and the name "AttachDocument".
        // For example, ids "1" and "3" give the new id "4". Every existing documentId must parse
        // as a Long, or toLong throws a NumberFormatException.
        if (pdfToAddUri != null) {
            var maxDocumentId = 0L
            for (dsDocument in dsDocuments) {
                maxDocumentId = maxOf(maxDocumentId, dsDocument.documentId.toLong())
            }
            docToAddAtEndCopy = DSDocument.Builder()
                    .documentId((maxDocumentId + 1).toString())
                    .uri(pdfToAddUri.toString())
                    .name("AttachDocument")
                    .build()
        }

        // docList holds the final insertion order, so for BEGINNING the attached PDF's row is
        // written first.
        val docList = ArrayList<DSDocument>()
        if (docToAddAtEndCopy != null && insertAtBeginning != null) {
            if (insertAtBeginning) {
                // Added document takes order 1 and goes first in docList. The loop below moves
                // every non-null order up by one.
                docToAddAtEndCopy.order = 1
                for (dsDocument in dsDocuments) {
                    dsDocument.order = dsDocument.order?.plus(1)
                }
                docList.add(docToAddAtEndCopy)
                docList.addAll(dsDocuments)
            } else {
                // For the END case the attached PDF goes one past the highest non-null order. For
                // example, orders 1 and 2 give it order 3. When no document has an order, the
                // highest stays 0 and the PDF gets order 1.
                var maxOrderNumber = 0
                for (dsDocument in dsDocuments) {
                    dsDocument.order?.let { order ->
                        maxOrderNumber = maxOf(maxOrderNumber, order)
                    }
                }
                docToAddAtEndCopy.order = maxOrderNumber + 1
                docList.addAll(dsDocuments)
                docList.add(docToAddAtEndCopy)
            }
        } else {
            // Without an attached PDF, the documents are cached exactly as given and their orders
            // are left untouched.
            docList.addAll(dsDocuments)
        }

        // Same row building as the simpler overload, applied to the reordered list. Any order
        // changes made above are also written back into the caller's DSDocument objects.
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
        // Null dsCustomFields writes nothing. List fields are written before text fields, each row
        // tagged with its CustomFieldType so the read path can split them again.
        val envelopeCustomFieldsDao = DSMDomain.getInstance().docusignDb?.envelopeCustomFieldsDao()

        if (dsCustomFields != null) {
            val listCustomField = dsCustomFields.listCustomFields
            val textCustomFields = dsCustomFields.textCustomFields

            // Cache List Custom Fields
            if (listCustomField != null && listCustomField.isNotEmpty()) {
                for (customField in listCustomField) {
                    val envelopeCustomFields = DbEnvelopeCustomFields(
                            envelopeId = envelopeId,
                            type = CustomFieldType.LIST,
                            fieldId = customField.fieldId,
                            name = customField.name,
                            show = customField.show,
                            required = customField.required,
                            value = customField.value,
                            listItems = customField.listItems
                    )
                    // A list field keeps its listItems; the text rows below always store null
                    // listItems.
                    envelopeCustomFieldsDao?.insertCustomFields(envelopeCustomFields)
                }
            }

            // Cache Text Custom Fields
            if (textCustomFields != null && textCustomFields.isNotEmpty()) {
                for (customField in textCustomFields) {
                    val envelopeCustomFields = DbEnvelopeCustomFields(
                            envelopeId = envelopeId,
                            type = CustomFieldType.TEXT,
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
    internal fun cacheDSEnvelopeRecipient(envelopeRecipient: DSEnvelopeRecipient, envelopeId: String) {

        val envelopeRecipientDao = DSMDomain.getInstance().docusignDb?.envelopeRecipientDao()
        // A null routing order is stored as 1. When offlineAttributes is null, all six offline
        // columns (GPS, device, account id and signing hash) are stored as null. The list of
        // signature providers is reduced to one stored value by
        // RecipientUtils.getSignatureProvider; the read path turns it back into a list with
        // getSignatureProviderList.
        envelopeRecipientDao?.insertRecipient(DbEnvelopeRecipient(
                envelopeId = envelopeId,
                recipientId = envelopeRecipient.recipientId,
                clientUserId = envelopeRecipient.clientUserId,
                type = envelopeRecipient.type,
                routingOrder = envelopeRecipient.routingOrder ?: 1,
                email = envelopeRecipient.email,
                name = envelopeRecipient.signerName,
                hostEmail = envelopeRecipient.hostEmail,
                hostName = envelopeRecipient.hostName,
                status = envelopeRecipient.status,
                deliveryMethod = envelopeRecipient.deliveryMethod,
                signedDateTime = envelopeRecipient.signedDate,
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
                roleName = envelopeRecipient.roleName,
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
        // The body runs once per subscription, so every subscriber gets a new random envelopeId
        // and a separate cached copy. There is no subscribeOn here, so the database and file work
        // runs on the subscribing thread. Any exception is logged and passed to the emitter.
        return Single.create { emitter ->
            try {
                val envelopeId = UUID.randomUUID().toString()
                EnvelopeRepository().cacheEnvelope(template, pdfToAddUri, insertPdfAtPosition, envelopeId)
                emitter.onSuccess(envelopeId)
            } catch (e: Exception) {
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
        // Uses the envelope's own envelopeId. Subscribing twice inserts the same rows twice under
        // that id, with whatever conflict handling the DAOs define.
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
        // Only the envelope row is rewritten, through updateDSEnvelope. The document, custom
        // field, recipient and tab tables are not touched by this call.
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


    /**
     * The copy takes newEnvelopeId, while the passed envelope keeps the old id. The old id is what
     * the private overload deletes.
     */
    fun replaceDSEnvelopeSingle(envelope: DSEnvelope, newEnvelopeId: String): Single<String> {
        val newEnvelope = DSEnvelope.copyEnvelope(envelope)
        newEnvelope.envelopeId = newEnvelopeId
        return replaceDSEnvelopeSingle(envelope, newEnvelope)
    }

    /**
     * Caches the newEnvelope first followed by deleting the old envelope and all
     * tables related to it
     */
    private fun replaceDSEnvelopeSingle(envelope: DSEnvelope, newEnvelope: DSEnvelope): Single<String> {
        // The new copy is cached before the old one is deleted. If caching throws, the old
        // envelope stays intact. If the delete throws after caching, both copies exist and the
        // error still reaches the subscriber.
        return Single.create<String> { emitter ->
            try {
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
                // The old row is deleted before the new one is inserted, so if the insert fails
                // the recipient has no row left. Only the recipient row is replaced; its tabs stay
                // as they are.
                DSMDomain.getInstance().docusignDb?.envelopeRecipientDao()?.deleteRecipient(envelopeId, envelopeRecipient.recipientId)
                cacheDSEnvelopeRecipient(envelopeRecipient, envelopeId)
                singleEmitter.onSuccess(envelopeRecipient.recipientId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                singleEmitter.onError(e)
            }
        }
    }

    /**
     * Updates an envelope recipient's tab - saves to DB
     */
    fun updateEnvelopeRecipientTabsSingle(tab: DSTab, tabId: String, envelopeId: String, recipientId: String): Single<String> {
        // The DAO is looked up once, when the Single is built, not on each subscription. If no
        // database is available, this Single fails with code "9".
        val envelopeTabDao = DSMDomain.getInstance().docusignDb?.envelopeTabDao()
        // On a successful tab query, the emitter is completed from inside the query's callbacks,
        // not when this lambda returns.
        return Single.create { emitter ->
            if (envelopeTabDao != null) {
                try {
                    envelopeTabDao.getRecipientTabs(recipientId, envelopeId)?.apply {
                        subscribe({ tabs ->
                            val dbTab = tabs?.firstOrNull {
                                it.tabIdUuid == tabId
                            }
                            if (dbTab == null) {
                                emitter.onError(DSEnvelopeException(
                                    "41",
                                    "Envelope recipient tab not found in the DB"))
                            } else {
                                // Every field, including tabIdUuid, is overwritten from the passed
                                // tab. A tab whose tabId differs from the tabId argument therefore
                                // renames the stored row. recipientId and envelopeId keep their
                                // stored values.
                                dbTab.run {
                                    documentId = tab.documentId
                                    xPosition = tab.xPosition
                                    yPosition = tab.yPosition
                                    height = tab.height
                                    width = tab.width
                                    type = tab.type
                                    tabIdUuid = tab.tabId
                                    tabLabel = tab.tabLabel
                                    pageNumber = tab.pageNumber
                                    name = tab.name
                                    optional = tab.optional
                                    groupName = tab.groupName
                                    value = tab.value
                                    locked = tab.locked
                                    validationMessage = tab.validationMessage
                                    dsStampType = tab.dsStampType
                                    maxLength = tab.maxLength
                                    scaleValue = tab.scaleValue
                                    paymentsAvailable = tab.paymentsAvailable
                                    disableAutoSize = tab.disableAutoSize
                                    font = tab.font
                                    fontColor = tab.fontColor
                                    fontSize = tab.fontSize
                                    anchorString = tab.anchorString
                                    anchorUnits = tab.anchorUnits
                                    anchorXOffset = tab.anchorXOffset
                                    anchorYOffset = tab.anchorYOffset
                                    anchorIgnoreIfNotPresent = tab.anchorIgnoreIfNotPresent
                                    anchorCaseSensitive = tab.anchorCaseSensitive
                                    groupLabel = tab.groupLabel
                                    minimumRequired = tab.minimumRequired
                                    maximumAllowed = tab.maximumAllowed
                                    groupRule = tab.groupRule
                                    tabGroupLabel = tab.tabGroupLabel
                                    tooltip = tab.tooltip
                                    conditionalParentLabel = tab.conditionalParentLabel
                                    conditionalParentValue = tab.conditionalParentValue
                                }
                                envelopeTabDao.updateTab(dbTab)
                                emitter.onSuccess(tabId)
                            }
                        }, { error ->
                            DSMLog.e(TAG, error)
                            emitter.onError(error)
                        })
                    }
                } catch (e: Exception) {
                    DSMLog.e(TAG, e)
                    emitter.onError(e)
                }
            } else {
                emitter.onError(DSEnvelopeException(
                    "9",
                    "Envelope Tab's data access object not found in the DB"))
            }
        }
    }

    /**
     * Gets envelope from the cache
     */
    fun getCachedEnvelopeSingle(
            envelopeId: String, isOnlineSigning: Boolean = false, includeDocuments: Boolean = false): Single<DSEnvelope> {
        // Each helper below reports its own failure to the emitter and also sets
        // envelopePair.isError, and the checks after each call stop the chain. Those checks only
        // see failures that the helper's subscription reported before the helper returned.
        return Single.create { emitter ->
            val envelopePair = EnvelopePair(DSEnvelope(envelopeId), false)

            // get envelope by Id
            getCachedEnvelopeById(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }

            // get all recipients in envelope
            getCachedEnvelopeRecipients(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }
            if (!includeDocuments && isOnlineSigning && envelopePair.envelope.hasServerAssignedId != false) {
                // during online signing, documents and custom fields are not read from the DB
                // unless the envelope has no server assigned id
                emitter.onSuccess(envelopePair.envelope)
                return@create
            }

            //get all documents in envelope
            getCachedEnvelopeDocuments(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }

            //get all custom fields in envelope
            getCachedEnvelopeCustomFields(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }

            emitter.onSuccess(envelopePair.envelope)
        }
    }

    /**
     * Gets basic info about the envelope from the cache
     */
    fun getCachedEnvelopeLiteSingle(envelopeId: String): Single<DSEnvelope> {
        // Loads only the envelope row, with no recipients, documents or custom fields. A missing
        // row still fails the Single.
        return Single.create { emitter ->
            val envelopePair = EnvelopePair(DSEnvelope(envelopeId), false)

            // get envelope by Id
            getCachedEnvelopeById(envelopeId, emitter, envelopePair)
            if (envelopePair.isError) {
                return@create
            }

            emitter.onSuccess(envelopePair.envelope)
        }
    }

    /* ---------------------- HELPERS ------------------------*/

    /**
     *  Gets envelope from the DB by ID.
     */
    private fun getCachedEnvelopeById(envelopeId: String, emitter: SingleEmitter<DSEnvelope>, envelopePair: EnvelopePair) {
        // A missing DAO and a missing row each fail the emitter with a DSEnvelopeException and set
        // isError.
        val envelopeDao = DSMDomain.getInstance().docusignDb?.envelopeDao()
        if (envelopeDao == null) {
            emitter.onError(DSEnvelopeException(
                "7",
                "Envelope's data access object not found in the DB"))
            envelopePair.isError = true
            return
        }

        envelopeDao.getEnvelopeById(envelopeId).subscribe({ envelope: DbEnvelope? ->
            if (envelope == null) {
                emitter.onError(DSEnvelopeException(
                    "3",
                    "Envelope not found in the DB"))
                envelopePair.isError = true
                return@subscribe
            }

            // Copies the stored columns onto the DSEnvelope that was created from envelopeId.
            // Recipients, documents and custom fields are filled in by the later helpers.
            envelopePair.envelope.run {
                createdDateTime = envelope.createdDateTime
                documentsUri = envelope.documentsUri
                downloadStatus = envelope.downloadStatus
                envelopeName = envelope.envelopeName
                emailBlurb = envelope.emailBlurb
                emailSubject = envelope.emailSubject
                brandId = envelope.brandId
                envelopeIdStamping = envelope.envelopeIdStamping
                hasServerAssignedId = envelope.hasServerAssignedId
                status = envelope.status
                syncStatus = envelope.syncStatus
                transactionId = envelope.transactionId
                // A null stored retry count reads back as 0.
                syncRetryCount = envelope.syncRetryCount?.toInt() ?: 0
                documentsCombinedUri = envelope.documentsCombinedUri
                senderUserId = envelope.senderUserId
                senderEmail = envelope.senderEmail
                senderName = envelope.senderName
            }

        }, { error ->
            DSMLog.e(TAG, "Error retrieving from Envelope table - ${error.message}", error)
            emitter.onError(error)
            envelopePair.isError = true
        })
    }

    /**
     * Gets all recipients for an envelope from the DB
     */
    private fun getCachedEnvelopeRecipients(envelopeId: String, emitter: SingleEmitter<DSEnvelope>, envelopePair: EnvelopePair) {
        // Fails the chain when the recipient DAO is missing.
        val envelopeRecipientDao = DSMDomain.getInstance().docusignDb?.envelopeRecipientDao()
        if (envelopeRecipientDao == null) {
            emitter.onError(DSEnvelopeException(
                "8",
                "Envelope Recipient's data access object not found in the DB"))
            envelopePair.isError = true
            return
        }

        // An envelope with no recipient rows is an error, not an empty list. Each recipient is
        // rebuilt with its tabs before the whole list is assigned to the envelope.
        envelopeRecipientDao.getEnvelopeRecipients(envelopeId)
            .subscribe({ envelopeRecipients ->
                if (envelopeRecipients == null || envelopeRecipients.isEmpty()) {
                    emitter.onError(DSEnvelopeException(
                        "4",
                        "No recipients are found in the DB for this envelope"))
                    envelopePair.isError = true
                    return@subscribe
                }
                val recips = mutableListOf<DSEnvelopeRecipient>()

                // Mirrors the cache path: validation is off and null names, emails, host fields
                // and role read back as "".
                for (recipient in envelopeRecipients) {
                    // construct EnvelopeRecipient object
                    val innerRecipient =
                        DSEnvelopeRecipient.Builder()
                            .apply { validate = false }
                            .recipientId(recipient.recipientId)
                            .signerName(recipient.name ?: "")
                            .signerEmail(recipient.email ?: "")
                            .hostName(recipient.hostName ?: "")
                            .hostEmail(recipient.hostEmail ?: "")
                            .type(recipient.type)
                            .routingOrder(recipient.routingOrder)
                            .roleName(recipient.roleName ?: "")
                        .build()

                    // assign some properties that the constructor might not have
                    innerRecipient.apply {
                        // Values the builder above does not take are copied onto the built
                        // recipient.
                        status = recipient.status
                        canSignOffline = recipient.canSignOffline
                        clientUserId = recipient.clientUserId
                        deliveryMethod = recipient.deliveryMethod
                        signedDate = recipient.signedDateTime
                        signedOffline = recipient.signedOffline
                        note = recipient.note
                        emailBody = recipient.emailBody
                        emailSubject = recipient.emailSubject
                        emailSupportedLanguage = recipient.emailSupportedLanguage
                        canSignOffline = recipient.canSignOffline
                        signInEachLocation = recipient.signInEachLocation
                        // A DSOfflineAttributes object is always created, even when every stored
                        // offline column is null.
                        offlineAttributes = DSOfflineAttributes(
                            gpsLatitude = recipient.gpsLatitude,
                            gpsLongitude = recipient.gpsLongitude,
                            deviceModel = recipient.deviceModel,
                            deviceName = recipient.deviceName,
                            accountESignId = recipient.accountESignId,
                            offlineSigningHash = recipient.offlineSigningHash
                        )
                        recipientIdGuid = recipient.recipientIdGuid
                        signingGroupId = recipient.signingGroupId
                        signingGroupName = recipient.signingGroupName
                        ipsType = recipient.ipsType
                        // Expands the single stored provider value back into the list form that
                        // cacheDSEnvelopeRecipient collapsed.
                        recipientSignatureProviders =
                            RecipientUtils.getSignatureProviderList(recipient.recipientSignatureProvider)
                        userId = recipient.userId
                        eSignAgreement = recipient.eSignAgreement
                        signWithPhotoImage = recipient.signWithPhotoImage
                    }

                    // get this recipient's tabs
                    getCachedEnvelopeTabs(
                        innerRecipient.recipientId,
                        envelopeId,
                        emitter,
                        innerRecipient,
                        envelopePair
                    )
                    // When tab loading failed, recipients collected so far are dropped and
                    // envelope.recipients is left unassigned.
                    if (envelopePair.isError) {
                        return@subscribe
                    }

                    // add completed recipient
                    recips.add(innerRecipient)
                }

                // add list of recipients
                envelopePair.envelope.recipients = recips

            }, { error ->
                DSMLog.e(TAG, "Error retrieving from Envelope Recipients table - ${error.message}", error)
                emitter.onError(error)
                envelopePair.isError = true
            })
    }

    /**
     * Loads a recipient's tabs and rebuilds them as DSTabs. A missing DAO or a query error fails
     * the shared emitter and sets isError on the pair.
     */
    private fun getCachedEnvelopeTabs(recipientId: String, envelopeId: String,
                                      emitter: SingleEmitter<DSEnvelope>,
                                      mDSEnvelopeRecipient: DSEnvelopeRecipient,
                                      mEnvelopePair: EnvelopePair) {
        val dao: EnvelopeTabDao? = DSMDomain.getInstance().docusignDb?.envelopeTabDao()
        if (dao == null) {
            emitter.onError(
                DSEnvelopeException(
                    "9",
                    "Envelope Tab's data access object not found in the DB"
                )
            )
            mEnvelopePair.isError = true
            return
        }
        // A recipient with no stored tabs is not an error. Its tabs are simply not assigned here.
        dao.getRecipientTabs(recipientId, envelopeId).subscribe({ tabs ->
            if (tabs.isNullOrEmpty()) return@subscribe
            val mTabs: MutableList<DSTab> = ArrayList()
            // For LIST tabs, the items are loaded into tabListItems before the builder receives
            // that list. A failed item load sets isError, but this loop goes on; the recipient
            // loop checks the flag afterwards.
            tabs.forEach { envelopeTab ->
                val tabListItems: ArrayList<DSTabListItem> = ArrayList()
                // List tabs keep their items in a separate table
                if (envelopeTab.type == DSTabType.LIST) {
                    getCachedEnvelopeTabListItems(envelopeId, envelopeTab.tabIdUuid, emitter, mEnvelopePair, tabListItems)
                }
                // Null stored values fall back to builder defaults chosen here: page 1, "" for
                // strings, and false for optional and locked.
                val builder = DSTab.Builder()
                    .documentId(envelopeTab.documentId)
                    .recipientId(recipientId)
                    .type(envelopeTab.type)
                    .tabLabel(envelopeTab.tabLabel ?: "")
                    .pageNumber(envelopeTab.pageNumber ?: 1)
                    .name(envelopeTab.name ?: "")
                    .optional(envelopeTab.optional ?: false)
                    .locked(envelopeTab.locked ?: false)
                    .listItems(tabListItems)
                    .groupName(envelopeTab.groupName ?: "")
                    .value(envelopeTab.value ?: "")

                // Position, size and anchor values are passed only when stored, so null columns
                // leave the builder's own defaults. Height and width are converted with toInt for
                // the builder.
                envelopeTab.xPosition?.let { builder.xPosition(it) }
                envelopeTab.yPosition?.let { builder.yPosition(it) }
                envelopeTab.height?.let { builder.height(it.toInt()) }
                envelopeTab.width?.let { builder.width(it.toInt()) }
                envelopeTab.anchorString?.let { builder.anchorString(it) }
                envelopeTab.anchorUnits?.let { builder.anchorUnits(it) }
                envelopeTab.anchorXOffset?.let { builder.anchorXOffset(it) }
                envelopeTab.anchorYOffset?.let { builder.anchorYOffset(it) }
                envelopeTab.anchorIgnoreIfNotPresent?.let { builder.anchorIgnoreIfNotPresent(it) }
                envelopeTab.anchorCaseSensitive?.let { builder.anchorCaseSensitive(it) }

                // Fields without builder setters are copied after build. tabLabel is assigned
                // again with the stored value, so a null label ends as null on the tab and not as
                // the builder's "".
                val tab = builder.build()
                tab.tabId        = envelopeTab.tabIdUuid
                tab.dsStampType  = envelopeTab.dsStampType
                tab.maxLength    = envelopeTab.maxLength
                tab.scaleValue   = envelopeTab.scaleValue
                tab.paymentsAvailable = envelopeTab.paymentsAvailable
                tab.disableAutoSize   = envelopeTab.disableAutoSize
                tab.font         = envelopeTab.font
                tab.fontColor    = envelopeTab.fontColor
                tab.fontSize     = envelopeTab.fontSize
                tab.groupLabel   = envelopeTab.groupLabel
                tab.minimumRequired = envelopeTab.minimumRequired
                tab.maximumAllowed  = envelopeTab.maximumAllowed
                tab.groupRule    = envelopeTab.groupRule
                tab.tabLabel     = envelopeTab.tabLabel
                tab.tabGroupLabel = envelopeTab.tabGroupLabel
                tab.tooltip      = envelopeTab.tooltip
                tab.validationMessage     = envelopeTab.validationMessage
                tab.conditionalParentLabel = envelopeTab.conditionalParentLabel
                tab.conditionalParentValue = envelopeTab.conditionalParentValue
                mTabs.add(tab)
            }
            // Replaces the recipient's tabs with the rebuilt list, in the order the DAO returned
            // them.
            mDSEnvelopeRecipient.tabs = mTabs
        }, { throwable: Throwable ->
            DSMLog.e(TAG, "Error retrieving from Envelope Tabs table - " + throwable.message, throwable)
            emitter.onError(throwable)
            mEnvelopePair.isError = true
        })
    }

    /**
     * Fills the caller's listTabItems instead of returning a list. A missing DAO, no items or a
     * query error each fail the shared emitter and set isError.
     */
    private fun getCachedEnvelopeTabListItems(envelopeId: String, tabId: String,
                                              emitter: SingleEmitter<DSEnvelope>,
                                              mEnvelopePair: EnvelopePair,
                                              listTabItems: ArrayList<DSTabListItem>) {
        val dao: EnvelopeTabListItemDao? = DSMDomain.getInstance().docusignDb?.envelopeTabListItemDao()
        if (dao == null) {
            emitter.onError(
                DSEnvelopeException(
                    "10",
                    "DB Envelope Tab List Item Dao is null"
                )
            )
            mEnvelopePair.isError = true
            return
        }
        // A LIST tab with no stored items counts as an error on this read path.
        dao.getTabListItems(envelopeId, tabId).subscribe({ tabListItems ->
            if (tabListItems.isNullOrEmpty()) {
                emitter.onError(
                    DSEnvelopeException(
                        "6",
                        "DB Envelope tab list items are null"
                    )
                )
                mEnvelopePair.isError = true
                return@subscribe
            }
            // Items are appended in DAO order, keeping the stored selected flag.
            tabListItems.forEach { envelopeTabListItem ->
                val tabItem = DSTabListItem(
                    envelopeTabListItem.tabIdUuid,
                    envelopeTabListItem.text,
                    envelopeTabListItem.value,
                    envelopeTabListItem.selected
                )
                listTabItems.add(tabItem)
            }
        }, { throwable: Throwable ->
            DSMLog.e(TAG, "Error retrieving from Envelope TabListItems table - " + throwable.message, throwable)
            emitter.onError(throwable)
            mEnvelopePair.isError = true
        })
    }

    /**
     * An envelope with no stored document rows fails the read with a DSEnvelopeException.
     */
    private fun getCachedEnvelopeDocuments(envelopeId: String,
                                           emitter: SingleEmitter<DSEnvelope>,
                                           mEnvelopePair: EnvelopePair
    ) {
        val dao: EnvelopeDocumentDao? = DSMDomain.getInstance().docusignDb?.envelopeDocumentDao()
        if (dao == null) {
            emitter.onError(
                DSEnvelopeException(
                    "11",
                    "Envelope Document's data access object not found"
                )
            )
            mEnvelopePair.isError = true
            return
        }
        dao.getEnvelopeDocuments(envelopeId).subscribe({ envelopeDocuments ->
            if (envelopeDocuments.isNullOrEmpty()) {
                emitter.onError(
                    DSEnvelopeException(
                        "12",
                        "No documents are found in the DB for this envelope"
                    )
                )
                mEnvelopePair.isError = true
                return@subscribe
            }
            // The stored uri is set on the builder field directly, and pages, order and size are
            // copied onto the built document.
            mEnvelopePair.envelope.documents = envelopeDocuments.map { envelopeDocument ->
                val builder = DSDocument.Builder()
                    .documentId(envelopeDocument.documentId)
                    .name(envelopeDocument.name)
                builder.uri = envelopeDocument.uri
                val doc = builder.build(false)
                doc.pages = envelopeDocument.pages
                doc.order = envelopeDocument.order
                doc.size  = envelopeDocument.size
                doc
            }
        }, { throwable: Throwable ->
            DSMLog.e(TAG, "Error retrieving from Envelope Documents table - " + throwable.message, throwable)
            emitter.onError(throwable)
            mEnvelopePair.isError = true
        })
    }

    /**
     * Having no custom fields is not an error: the method logs at debug level and leaves
     * customFields unassigned.
     */
    private fun getCachedEnvelopeCustomFields(envelopeId: String,
                                              emitter: SingleEmitter<DSEnvelope>,
                                              mEnvelopePair: EnvelopePair) {
        val dao: EnvelopeCustomFieldsDao? = DSMDomain.getInstance().docusignDb?.envelopeCustomFieldsDao()
        if (dao == null) {
            emitter.onError(
                DSEnvelopeException(
                    "13",
                    "Envelope CustomField's data access object not found in the DB"
                )
            )
            mEnvelopePair.isError = true
            return
        }
        dao.getEnvelopeCustomFields(envelopeId).subscribe({ envelopeCustomFields ->
            if (envelopeCustomFields.isNullOrEmpty()) {
                DSMLog.d(TAG, "There are no custom fields")
                return@subscribe
            }
            val listCustomFields = ArrayList<DSListCustomField>()
            val textCustomFields = ArrayList<DSTextCustomField>()
            envelopeCustomFields.forEach { envelopeCustomField ->
                when (envelopeCustomField.type) {
                    CustomFieldType.LIST -> listCustomFields.add(
                        DSListCustomField(
                            envelopeCustomField.fieldId,
                            envelopeCustomField.name,
                            envelopeCustomField.value,
                            envelopeCustomField.listItems,
                            envelopeCustomField.required,
                            envelopeCustomField.show))
                    CustomFieldType.TEXT -> textCustomFields.add(
                        DSTextCustomField(
                            envelopeCustomField.fieldId,
                            envelopeCustomField.name,
                            envelopeCustomField.value,
                            envelopeCustomField.required,
                            envelopeCustomField.show))
                    else -> {}
                }
            }
            // customFields is assigned only when at least one known row was found, so an envelope
            // with only unknown types keeps whatever value it had.
            if (listCustomFields.isNotEmpty() || textCustomFields.isNotEmpty()) {
                mEnvelopePair.envelope.customFields = DSCustomFields(listCustomFields, textCustomFields)
            }
        }, { throwable: Throwable ->
            DSMLog.e(TAG, "Error retrieving from Envelope Recipients table - " + throwable.message, throwable)
            emitter.onError(throwable)
            mEnvelopePair.isError = true
        })
    }

    /**
     * Builds a partial recipient row: 0 goes in as the first positional argument, and only
     * identity, routing, contact, status and email fields are copied. Client user id, offline
     * attributes and signing-group values are not set here, so the row passed to updateRecipient
     * holds DbEnvelopeRecipient's defaults for them. A null routing order becomes 1.
     */
    fun updateEnvelopeRecipient(recipient: DSEnvelopeRecipient, envelopeId: String) {
        val dao = DSMDomain.getInstance().docusignDb?.envelopeRecipientDao()
        val dbRecipient = DbEnvelopeRecipient(
            0,
            envelopeId,
            recipient.recipientId,
            type = recipient.type,
            routingOrder = recipient.routingOrder ?: 1,
            email = recipient.email,
            name = recipient.signerName,
            hostEmail = recipient.hostEmail,
            hostName = recipient.hostName,
            status = recipient.status,
            emailBody = recipient.emailBody,
            emailSubject = recipient.emailSubject,
            emailSupportedLanguage = recipient.emailSupportedLanguage
        )
        dao?.updateRecipient(dbRecipient)
    }

    /**
     * Deletes an envelope and all the envelope details(documents, recipients, tabs).
     */
    @Throws(DSMException::class)
    private fun deleteEnvelope(envelope: DSEnvelope) {
        // With no database, nothing is deleted and no error is raised.
        DSMDomain.getInstance().docusignDb?.let {

            val envelopeDao = it.envelopeDao()
            val envelopeDocumentDao = it.envelopeDocumentDao()
            val envelopeRecipientDao = it.envelopeRecipientDao()
            val envelopeCustomFieldDao = it.envelopeCustomFieldsDao()
            val envelopeTabDao = it.envelopeTabDao()
            val envelopeTabListItemDao = it.envelopeTabListItemDao()

            // Failures are logged and rethrown, so a failed delete, which can leave some rows or
            // files behind, reaches the caller.
            try {
                // delete the envelope file
                envelope.documents?.forEach { envelopeDocument ->
                    val envelopeDocUri = envelopeDocument.uri
                    // Document files are removed by the uris on the passed object. File.delete
                    // returns false instead of throwing when the file is already gone.
                    File(envelopeDocUri).delete()
                }

                // Tab and list-item rows are removed only for the recipients and LIST tabs present
                // on the passed object, so the envelope must be fully loaded for those rows to go.
                envelope.recipients?.forEach { envelopeRecipient ->
                    envelopeRecipient.tabs?.forEach { tab ->
                        if (tab.type == DSTabType.LIST) {
                            envelopeTabListItemDao.deleteTabListItems(envelope.envelopeId, tab.tabId)
                        }
                    }
                    envelopeTabDao.deleteEnvelopeRecipientTabs(envelopeRecipient.recipientId, envelope.envelopeId)
                }

                // Child rows are removed by envelopeId before the envelope row itself, which goes
                // last.
                envelopeRecipientDao.deleteEnvelopeRecipients(envelope.envelopeId)
                envelopeDocumentDao.deleteEnvelopeDocuments(envelope.envelopeId)
                envelopeCustomFieldDao.deleteEnvelopeCustomFields(envelope.envelopeId)
                envelopeDao.deleteEnvelope(envelope.envelopeId)


            } catch (ex: Exception) {
                DSMLog.e(TAG, "Error deleting the cached Envelope - ${ex.message}", ex)
                throw ex
            }
        }
    }

    /**
     * Returns null instead of a Single when no database is available. The DAOs are taken when the
     * Single is built, and the deletes run on each subscription.
     */
    fun deleteCachedEnvelopeSingle(envelope: DSEnvelope): Single<String>? {
        DSMDomain.getInstance().docusignDb?.let {

            val envelopeDao = it.envelopeDao()
            val envelopeDocumentDao = it.envelopeDocumentDao()
            val envelopeRecipientDao = it.envelopeRecipientDao()
            val envelopeCustomFieldDao = it.envelopeCustomFieldsDao()
            val envelopeTabDao = it.envelopeTabDao()
            val envelopeTabListItemDao = it.envelopeTabListItemDao()

            return Single.create { emitter ->

                try {
                    // delete the envelope file
                    envelope.documents?.forEach { envelopeDocument ->
                        val envelopeDocUri = envelopeDocument.uri
                        // Same delete order as deleteEnvelope: files, then tab list items and tabs
                        // from the loaded recipients, then child rows, then the envelope row. Here
                        // a failure goes to the emitter instead of being thrown.
                        File(envelopeDocUri).delete()
                    }

                    envelope.recipients?.forEach { envelopeRecipient ->
                        envelopeRecipient.tabs?.forEach { tab ->
                            if (tab.type == DSTabType.LIST) {
                                envelopeTabListItemDao.deleteTabListItems(envelope.envelopeId, tab.tabId)
                            }
                        }
                        envelopeTabDao.deleteEnvelopeRecipientTabs(envelopeRecipient.recipientId, envelope.envelopeId)
                    }

                    envelopeRecipientDao.deleteEnvelopeRecipients(envelope.envelopeId)
                    envelopeDocumentDao.deleteEnvelopeDocuments(envelope.envelopeId)
                    envelopeCustomFieldDao.deleteEnvelopeCustomFields(envelope.envelopeId)
                    envelopeDao.deleteEnvelope(envelope.envelopeId)

                    emitter.onSuccess(envelope.envelopeId)

                } catch (ex: Exception) {
                    DSMLog.e(TAG, "Error deleting the cached Envelope - ${ex.message}", ex)
                    emitter.onError(ex)
                }
            }
        }

        return null
    }

    /**
     * Gets envelopeIds by syncStatus.
     *
     * @param syncStatusList list of syncStatus for which envelopeIds are to be extracted
     * @return List of envelopeIds in the given syncStatusList
     */
    @Throws(DSMException::class)
    fun getEnvelopeIdsBySyncStatus(syncStatusList: List<SyncStatus>): Single<List<String>> {

        // The query Single is built when this method is called, but it runs only when the returned
        // Single is subscribed. Its result is delivered on the Android main thread.
        val envelopesSingle = DSMDomain.getInstance().docusignDb?.envelopeDao()
            ?.getEnvelopesBySyncStatus(syncStatusList)

        return Single.create { emitter ->
            if (envelopesSingle == null) {
                DSMLog.e(TAG, "Error retrieving envelopeId's from DB")
                emitter.onError(DSEnvelopeException("26", "Error in accessing DB for syncStatus"))
            } else {
                envelopesSingle.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ envelopeIds ->
                        emitter.onSuccess(envelopeIds)
                    }, { ex ->
                        DSMLog.e(
                            TAG,
                            "Error retrieving envelopeId's from DB for $syncStatusList from Envelope table - ${ex.message}",
                            ex
                        )
                        // The original cause is logged, and the subscriber gets a generic
                        // DSEnvelopeException in its place.
                        emitter.onError(DSEnvelopeException("26", "Error in getting envelopeId's from DB for syncStatus"))
                    })
            }
        }
    }

    /**
     * Retrieves the list of DSEnvelope.
     *
     * @return Single Observable of List of DSEnvelopes
     */
    @Throws(DSMException::class)
    fun getEnvelopeListSingle(listFilter: DSListFilter, syncStatusList: List<SyncStatus>): Single<List<DSEnvelope>>? {

        // Returns null when the DAO cannot be reached. Otherwise the Single loads every envelope
        // with a matching sync status and emits one page of them.
        val envelopesSingle = DSMDomain.getInstance().docusignDb?.envelopeDao()
            ?.getEnvelopesBySyncStatus(syncStatusList)

        envelopesSingle?.let {

            return Single.create { emitter ->

                envelopesSingle.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ envelopeIds ->

                        val envelopeList: MutableList<DSEnvelope> = ArrayList()
                        // var because it is decremented for each envelope that fails to load.
                        var envelopeIdSize = envelopeIds.size

                        // A start position at or past the number of ids gives an empty page. For
                        // example, startPosition 6 with 5 ids emits an empty list without loading
                        // any envelope.
                        if (listFilter.startPosition >= envelopeIdSize) {
                            emitter.onSuccess(emptyList())
                            return@subscribe
                        }

                        // envelopeIdSize shrinks by one for each envelope that fails to load, so
                        // the list is complete once every envelope that has not failed has been
                        // added. Adds, failures and this check run on the main thread, so they
                        // never overlap.
                        fun emitPageIfComplete() {
                            if (envelopeIdSize == envelopeList.size) {
                                // Clamps the page end to the loaded count. For example,
                                // startPosition 2 and count 2 over 5 loaded envelopes give
                                // subList(2, 4). With count 10, toIndex becomes 5.
                                val toIndex = run {
                                    if (listFilter.startPosition + listFilter.count <= envelopeList.size) {
                                        listFilter.startPosition + listFilter.count
                                    } else {
                                        envelopeList.size
                                    }
                                }

                                // Failed loads can leave fewer envelopes than startPosition.
                                val requestedEnvelopeList: List<DSEnvelope> = envelopeList.subList(
                                    minOf(listFilter.startPosition, toIndex),
                                    toIndex
                                )
                                emitter.onSuccess(requestedEnvelopeList)
                            }
                        }

                        // Each id is loaded in full, with documents and custom fields. Envelopes
                        // are appended in the order their loads finish, so the contents of a page
                        // follow completion order, not the order of the ids.
                        for (envelopeId in envelopeIds) {
                            // isOnlineSigning false with includeDocuments true always reads the
                            // documents and custom fields from the DB.
                            getCachedEnvelopeSingle(envelopeId, false, true)
                                ?.subscribeOn(Schedulers.io())
                                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe({ resultEnvelope ->
                                    envelopeList.add(resultEnvelope)
                                    emitPageIfComplete()
                                }, { ex ->
                                    envelopeIdSize--
                                    DSMLog.e(TAG, "702 ${ex.message}")
                                    // The last envelope to finish may be one that failed.
                                    emitPageIfComplete()
                                })
                        }
                    }, { ex ->
                        emitter.onError(DSEnvelopeException("702", ex.message))
                    })
            }
        } ?: run {
            DSMLog.e(TAG, "Error retrieving envelopeId's from DB")
            return null
        }
    }

    /**
     * Syncs an envelope to the remote server.
     *
     * @return SingleObservable of EnvelopeSyncResponse
     */
    @Throws(DSAuthenticationException::class)
    fun syncEnvelopeSingle(envelope: DSEnvelope): Single<EnvelopeSyncResponse> {
        DSMLog.d(TAG, "Syncing envelope")

        // The timeout and the user are resolved when this method is called. An authentication
        // failure therefore throws from this call, before any Single exists.
        val readTimeOutDuration = EnvelopeUtils.getReadTimeOut(envelope)

        val user = AuthUtils.getAuthUser().user
        val envelopeSyncService = EnvelopeSyncService()

        // The service call runs on the io scheduler, and its callbacks run on the thread
        // delivering them (trampoline). The raw response body is parsed with Gson into
        // EnvelopeSyncResponse.
        return Single.create { emitter ->
            envelopeSyncService.createEnvelopeWithSignInitialImage(
                user.accountId,
                envelope,
                readTimeOutDuration
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe(
                    { resultEnvelope ->
                        val responseBodyString = resultEnvelope.string()
                        // ResponseBody.string() reads the whole body into memory, and it can be
                        // read only once.
                        emitter.onSuccess(
                            DSMUtils.getGson().fromJson(
                                responseBodyString,
                                EnvelopeSyncResponse::class.java
                            )
                        )
                    },
                    { ex ->
                        DSMLog.e(TAG, ex)
                        emitter.onError(ex)
                    }
                )
        }
    }

    /**
     * Resolves the logged-in user and the read timeout on the calling thread, then delegates to
     * the private overload.
     */
    @Throws(DSAuthenticationException::class)
    fun syncRemoteEnvelopeSingle(envelope: DSEnvelope): Single<EnvelopeRecipientUpdateResponse> {
        DSMLog.d(TAG, "Syncing remote envelope")

        val user = AuthUtils.getAuthUser().user
        return syncRemoteEnvelopeSingle(envelope, user, EnvelopeUtils.getReadTimeOut(envelope))
    }

    /**
     *  This function used to process and handle the response while updating the offline envelope to the server,
     *  based on the response success and failure we notify the callbacks.
     */
    private fun syncRemoteEnvelopeSingle(
        envelope: DSEnvelope,
        loggedInUser: DSUser,
        updateValue: Int
        ): Single<EnvelopeRecipientUpdateResponse> {
        // updateValue is passed to updateEnvelopeWithRecipientAndTabs as the third argument. The
        // public overload supplies EnvelopeUtils.getReadTimeOut for it.
        val envelopeSyncService = EnvelopeSyncService()

        return Single.create { emitter ->
            envelopeSyncService.updateEnvelopeWithRecipientAndTabs(
                loggedInUser.accountId,
                envelope,
                updateValue
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe({ response ->
                    val recipientUpdateResponse: EnvelopeRecipientUpdateResponse =
                        DSMUtils.getGson().fromJson(
                            response.string(),
                            EnvelopeRecipientUpdateResponse::class.java
                        )
                    // A successful HTTP response still fails the Single when any recipient update
                    // result carries an error code.
                    val responseError = isError(recipientUpdateResponse)
                    if (responseError != null) {
                        (emitter as? SingleEmitter<EnvelopeRecipientUpdateResponse>)?.onError(
                            responseError
                        )
                    } else {
                        (emitter as? SingleEmitter<EnvelopeRecipientUpdateResponse>)?.onSuccess(
                            recipientUpdateResponse
                        )
                    }
                }, { error ->
                    DSMLog.e(TAG, error)
                    (emitter as? SingleEmitter<EnvelopeRecipientUpdateResponse>)?.onError(error)
                })
        }
    }

    /**
     * Returns a [DSSyncException] for the first recipient update result carrying an error code, or null.
     */
    private fun isError(recipientUpdateResponse: EnvelopeRecipientUpdateResponse): DSSyncException? {
        // Stops at the first result with a non-null errorCode. For example, with results [no
        // error, code "X" with message "m"], it returns DSSyncException("X", "m " + that result's
        // errorFromTabs). Later results are not examined.
        recipientUpdateResponse.recipientUpdateResults?.forEach { results ->
            val errorDetails = results.errorDetails
            if (errorDetails?.errorCode != null)
                return DSSyncException(errorDetails.errorCode, errorDetails.message+" "+results.errorFromTabs)
        }
        return null
    }

    /**
     * [EnvelopeService] Returns a [Single] containing the envelope fetched from the server for the given
     * [envelopeId] and [envelopeFilter]. This is a rx Java implementation.
     **/
    fun fetchEnvelopeSingle(
        envelopeId: String,
        envelopeFilter: EnvelopeFilter?=null
    ): Single<com.dalvoza.esign.model.Envelope> =
        Single.create { emitter ->
            try {
                // With no filter given, a filter with all four flags set to true is used.
                val envelopeFilter = envelopeFilter ?: EnvelopeFilter(true, true, true, true)
                // The user lookup and the call setup run inside the try, so an authentication
                // failure becomes a DSEnvelopeException with a null code.
                EnvelopeService()
                    .getEnvelope(
                        AuthUtils.getAuthUser().user.accountId,
                        envelopeId,
                        envelopeFilter
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                        object : SingleObserver<com.dalvoza.esign.model.Envelope> {
                            // The disposable is not kept, so this inner request cannot be
                            // cancelled from here.
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onSuccess(envelope: com.dalvoza.esign.model.Envelope) {
                                emitter.onSuccess(envelope)
                            }

                            override fun onError(e: Throwable) {
                                DSMLog.e(TAG, e)
                                emitter.onError(e)
                            }
                        }
                    )
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while fetching the envelope $e")
                emitter.onError(DSEnvelopeException(null, e.message))
            }
        }

    /**
     * This method is used to cache Envelope info fetched from server API's
     */
    fun cacheEnvelopeFromApiSingle(
        envelope: Envelope,
    ): Single<String> = Single.create { emitter ->
        try {
            // A fresh repository does the caching. The envelope's own id is emitted once the
            // envelope row, documents and recipients are written.
            EnvelopeRepository().cacheEnvelopeFromApi(envelope = envelope)
            emitter.onSuccess(envelope.envelopeId)
        } catch (e: Exception) {
            DSMLog.e(TAG, e)
            emitter.onError(e)
        }
    }

    /**
     * Caches the envelope row, its documents without copying the files, and its recipients with
     * their tabs. Custom fields are not written on this path.
     */
    private fun cacheEnvelopeFromApi(envelope: Envelope) {
        cacheDSEnvelopeFromApi(envelope = envelope)
        cacheDSEnvelopeDocument(envelope.documents, envelope.envelopeId, false)
        cacheDSEnvelopeRecipients(
            envelopeRecipients = envelope.recipients,
            envelopeId = envelope.envelopeId
        )
    }

    /**
     * Builds the row from the API Envelope with hasServerAssignedId true and SyncStatus.DEFAULT,
     * and also stores lastModifiedDateTime. is21CFRPart11 is parsed with a non-null toBoolean call
     * here. offlineSigning true gives DownloadStatus.DOWNLOADING, and false gives DEFAULT.
     */
    private fun cacheDSEnvelopeFromApi(
        envelope: Envelope,
        offlineSigning: Boolean = false
    ) {
        val envelopeDao: EnvelopeDao? =
            DSMDomain.getInstance().docusignDb?.envelopeDao()

        // The only caller passes offlineSigning as false, so rows cached here always get
        // DownloadStatus.DEFAULT and SyncStatus.DEFAULT.
        val dbEnvelope = DbEnvelope(
            envelopeId = envelope.envelopeId,
            createdDateTime = DSMDateUtils.getDate(envelope.createdDateTime),
            documentsUri = envelope.documentsUri,
            downloadStatus = if (offlineSigning) DownloadStatus.DOWNLOADING else DownloadStatus.DEFAULT,
            emailBlurb = envelope.emailBlurb,
            lastModifiedDateTime = envelope.lastModifiedDateTime,
            syncStatus = SyncStatus.DEFAULT,
            envelopeIdStamping = envelope.envelopeIdStamping,
            is21CFRPart11 = envelope.is21CFRPart11.toBoolean(),
            signerCanSignOnMobile = envelope.signerCanSignOnMobile,
            senderUserId = envelope.senderUserId,
            senderEmail = envelope.senderEmail,
            senderName = envelope.senderName,
            status = envelope.status,
            emailSubject = envelope.emailSubject,
            brandId = envelope.brandId,
            hasServerAssignedId = true
        )

        envelopeDao?.insertEnvelope(dbEnvelope)
    }

    /**
     * [EnvelopeCreateService] Returns a [Single] containing the response of creating an envelope
     * from the template with the given [templateId]. This is a rx Java implementation.
     **/
    fun createEnvelopeFromTemplateSingle(
        templateId: String,
        envelope: DSEnvelope
    ): Single<EnvelopeCreateResponse> {

        // A failed user lookup is turned into null here. The Single then fails with
        // DSSigningException when subscribed, instead of this method throwing.
        val currentUser = try {
            AuthUtils.getAuthUser().user
        } catch (e: Exception) {
            null
        }
        val envelopeCreateService = EnvelopeCreateService()

        return Single.create { emitter ->
            if (currentUser == null) {
                DSMLog.e(TAG, "Logged in user is null")
                (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(
                    DSSigningException(
                        "Unable to create envelope from template"
                    )
                )
                return@create
            }
            envelopeCreateService.createEnvelopeFromTemplate(
                currentUser.accountId,
                templateId,
                envelope
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe({ response ->
                    if (response != null) {
                        // The body is parsed with Gson into EnvelopeCreateResponse. A null
                        // response fails with DSTemplateException.
                        val createEnvelopeResponse =
                            DSMUtils.getGson().fromJson(
                                response.string(),
                                EnvelopeCreateResponse::class.java
                            )
                        (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onSuccess(
                            createEnvelopeResponse
                        )
                    } else
                        (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(
                            DSTemplateException(
                                "Unable to create envelope from template"
                            )
                        )
                }, { error ->
                    DSMLog.e(TAG, error)
                    (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(error)
                })
        }
    }

    /**
     * Creates an envelope on the server from the given local [DSEnvelope].
     **/
    fun createEnvelopeFromLocalEnvelopeSingle(
        envelope: DSEnvelope
    ): Single<EnvelopeCreateResponse> {
        // Same user handling as the template variant: lookup errors become null and then a
        // DSSigningException inside the Single.
        val currentUser = try {
            AuthUtils.getAuthUser().user
        } catch (e: Exception) {
            null
        }
        val envelopeCreateService = EnvelopeCreateService()

        return Single.create { emitter ->
            if (currentUser == null) {
                DSMLog.e(TAG, "Logged in user is null")
                (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(
                    DSSigningException(
                        "Unable to create envelope from local envelope"
                    )
                )
                return@create
            }

            // The read timeout is computed from the envelope inside the Single, on each
            // subscription.
            envelopeCreateService.createEnvelopeFromLocalEnvelope(
                currentUser.accountId,
                EnvelopeUtils.getReadTimeOut(envelope),
                envelope
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe({ response ->
                    if (response != null) {
                        val createEnvelopeResponse =
                            DSMUtils.getGson().fromJson(
                                response.string(),
                                EnvelopeCreateResponse::class.java
                            )
                        (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onSuccess(
                            createEnvelopeResponse
                        )
                    } else
                        (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(
                            DSSigningException(
                                "Unable to create envelope from local envelope"
                            )
                        )
                }, { error ->
                    DSMLog.e(TAG, error)
                    (emitter as? SingleEmitter<EnvelopeCreateResponse>)?.onError(error)
                })
        }
    }

    /**
     * Returns the envelope corresponding to the provided [envelopeId], fetched from the server
     * without a filter, by RxJava.
     */
    fun getEnvelopeLiteSingle(envelopeId: String): Single<com.dalvoza.esign.model.Envelope> =
        Single.create { emitter ->
            try {
                // The user lookup sits inside the try, so an authentication failure reaches the
                // subscriber as a DSEnvelopeException, not as a thrown exception.
                val currentUser = AuthUtils.getAuthUser().user
                // A null filter is passed, which is unlike fetchEnvelopeSingle's all-true default.
                EnvelopeService().getEnvelope(currentUser.accountId, envelopeId, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                        object : SingleObserver<com.dalvoza.esign.model.Envelope> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onSuccess(envelope: com.dalvoza.esign.model.Envelope) {
                                emitter.onSuccess(envelope)
                            }

                            override fun onError(e: Throwable) {
                                DSMLog.e(TAG, e)
                                emitter.onError(e)
                            }
                        }
                    )
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while getting the envelope status $e")
                emitter.onError(
                    DSEnvelopeException("32", e.message)
                )
            }
        }

    /**
     * Download the Docusign envelope combined document for an envelope corresponding to the envelope and returns
     * the accurate mediaFilePath by RxJava.
     **/
    fun downloadEnvelopeCombinedDocumentSingle(
        envelope: com.dalvoza.esign.model.Envelope,
        update: Boolean
    ) : Single<String> =
        Single.create { emitter ->
            downloadCombinedDocument(
                envelope,
                update,
                emitter
            )
        }

    /**
     * This function handles all the operations involved in downloading a combined document
     * and storing its path in the Envelopes table
     *
     */
    private fun downloadCombinedDocument(
        envelope: com.dalvoza.esign.model.Envelope,
        update: Boolean,
        emitter: SingleEmitter<String>
    ) {
        // Every failure while setting up the request is wrapped in a DSEnvelopeException and sent
        // to the emitter.
        try {
            val user = AuthUtils.getAuthUser().user
            val service = EnvelopeDocumentsService()

            // The combined-document request runs on the io scheduler. The response body is then
            // streamed to a file by getDocumentFromInputStreamSingle inside flatMap.
            val allObservable =
                service.getEnvelopeCombinedDocument(user.accountId, envelope.envelopeId)
                    .subscribeOn(Schedulers.io())

            allObservable
                .flatMap { responseBody: ResponseBody ->
                    val inputStream = responseBody.byteStream()
                    // A missing byte stream turns into a failed inner Single instead of an
                    // exception.
                    if (inputStream == null) {
                        DSMLog.e(TAG, "There is no data in the combined document")
                        return@flatMap Single.error<String>(
                            DSEnvelopeException("31", "There is no data in the document")
                        )
                    } else {
                        // The content length and the content type's subtype go into the Document.
                        // OkHttp's subtype() gives "pdf" for application/pdf and null when no
                        // content type is present. A fresh random UUID string is the third
                        // Document argument on every download.
                        return@flatMap getDocumentFromInputStreamSingle(
                            Document(
                                envelope.envelopeId,
                                user.accountId,
                                UUID.randomUUID().toString(),
                                COMBINED_DOCUMENT_NAME,
                                0,
                                0,
                                inputStream,
                                responseBody.contentLength(),
                                responseBody.contentType()?.subtype(),
                                null
                            ),
                            envelope,
                            update
                        )
                    }
                }
                .observeOn(Schedulers.trampoline())
                .subscribe(DownloadEnvelopeCombinedDocumentObserver(emitter, this))
        } catch (e: Exception) {
            DSMLog.e(TAG, "Error while downloading envelope combined document $e")
            emitter.onError(
                DSEnvelopeException(
                    "31",
                    e.message
                )
            )
        }
    }

    /**
     * This function returns a Single for downloading and saving a document to the file system. This single is in charge of saving the document
     * path in the Envelopes table.
     *
     * @property document used to store document data including byte stream
     * @property envelope used in creation of envelope document
     * @property update used to check whether to create or update an envelope
     * @return Single<String> that will be resolved when success downloading the pdf file
     */
    internal fun getDocumentFromInputStreamSingle(
        document: Document,
        envelope: com.dalvoza.esign.model.Envelope,
        update: Boolean?
    ): Single<String> {
        // Writes the stream to a file and records its path on an envelope row. Success is emitted
        // only after both the file and the row are written. Every failure is sent to the emitter
        // as a DSEnvelopeException.
        return Single.create<String> { emitter: SingleEmitter<String> ->
            val context = DSMCore.getInstance().context
            // A null byte stream fails at once, before any file is touched.
            val inputStream = document.byteStream ?: with(DSMLog) {
                e(
                    TAG,
                    "Error in Downloading Document"
                )
                emitter.onError(
                    DSEnvelopeException(
                        "31",
                        "Error in Downloading Document"
                    )
                )
                return@create
            }
            // The type must equal "pdf" exactly, with matching case. The stream is closed before
            // failing, because the finally block below is not reached on this path.
            if (document.type != "pdf") {
                DSMLog.e(TAG, "Invalid document type")
                inputStream.close()
                emitter.onError(
                    DSEnvelopeException(
                        "31",
                        "Invalid document type"
                    )
                )
                return@create
            }

            var fos: FileOutputStream? = null
            try {
                // Files go under the app's files directory. A null path fails the Single without
                // writing anything.
                val cacheDirPath = context.filesDir?.absolutePath
                if (cacheDirPath != null) {
                    // For example, <filesDir>/<accountId>/<templateId>/combined.pdf for a combined
                    // download.
                    val documentPath =
                        cacheDirPath + "/" + document.accountId + "/" + document.templateId + "/" + document.name + "." + document.type
                    val fileUpload = File(documentPath)

                    // Any earlier file at this path is removed first, so a repeat download
                    // replaces it. mkdirs creates the account and template folders when they are
                    // missing.
                    fileUpload.delete()
                    fileUpload.parentFile?.mkdirs()

                    // When PdfUtils.isPDFValid accepts the path, the file is written plain.
                    // Otherwise it is written through DSMSecureFile if file encryption is enabled
                    // in shared preferences, and plain if it is not.
                    if (PdfUtils.isPDFValid(fileUpload)) {
                        // file NOT encrypted, store plain
                        fileUpload.createNewFile()
                        fos = fileUpload.outputStream()
                    } else if (DSISharedPreferences(context).isFileEncryptionEnabled) {
                        // file encryption enabled, store encrypted
                        val secureFile = DSMSecureFile.Builder(
                            context,
                            fileUpload
                        ).build()
                        fos = secureFile.fileOutputStream
                    } else {
                        // file encryption disabled, store plain
                        fileUpload.createNewFile()
                        fos = fileUpload.outputStream()
                    }

                    // Copies the stream in 8 KB chunks until read returns -1, which marks the end
                    // of the stream.
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    do {
                        bytesRead = inputStream.read(buffer)
                        if (bytesRead != -1 && fos != null) {
                            fos!!.write(buffer, 0, bytesRead)
                        }
                    } while (bytesRead != -1)

                    //flush OutputStream to write any buffered data to file
                    fos?.flush()
                    // This is set before the row is built because documentsCombinedUri reads it.
                    document.uri = documentPath

                    val db = DSMDomain.getInstance().docusignDb
                    val dao = db?.envelopeDao()

                    // Status is looked up from the text of the server status, and
                    // envelopeIdStamping is parsed from a string, so null stays null. The first
                    // positional argument is the envelopeId.
                    val dbEnvelope = DbEnvelope(
                        envelope.envelopeId,
                        status = EnvelopeStatus.getStatus(envelope.status.toString()),
                        documentsCombinedUri = document.uri,
                        brandId = envelope.brandId,
                        envelopeIdStamping = envelope.envelopeIdStamping?.toBoolean(),
                        hasServerAssignedId = true
                    )

                    // true reads the existing row with blockingGet and copies it with only the
                    // download-related columns changed. false inserts this smaller row. null
                    // writes no row, but success is still emitted.
                    update?.let {
                        if (it) {
                            //update the envelope, keeping the columns that the download does not give
                            dao?.updateEnvelope(dao.getEnvelopeById(envelope.envelopeId).blockingGet().copy(
                                status = dbEnvelope.status, documentsCombinedUri = dbEnvelope.documentsCombinedUri,
                                brandId = dbEnvelope.brandId, envelopeIdStamping = dbEnvelope.envelopeIdStamping,
                                hasServerAssignedId = true))
                        } else {
                            //create a new Envelope
                            dao?.insertEnvelope(dbEnvelope)
                        }
                    }

                    // Success is emitted only after the row is written, so a subscriber can read
                    // the stored documentsCombinedUri at once.
                    emitter.onSuccess(documentPath)
                } else {
                    DSMLog.e(TAG, "CacheDirPath is null")
                    emitter.onError(
                        DSEnvelopeException(
                            "31",
                            "CacheDirPath is null"
                        )
                    )
                }

            } catch (e: Exception) {
                // When the exception has no message, a generic text is used instead, and nothing
                // is logged.
                val errorMsg = e.message ?: "Error in Downloading Document"
                if (e.message != null) {
                    DSMLog.e(TAG, e.message.toString())
                }
                emitter.onError(
                    DSEnvelopeException(
                        "31",
                        errorMsg
                    )
                )
            } finally {
                // Runs on every path past the type check, so both the output and input streams are
                // closed after success or failure.
                fos?.close()
                inputStream.close()
            }
        }
    }

    /**
     * This function retrieves the combined document for an envelope with a completed status.
     *
     * @property envelopeId
     * @property update
     * @return Single<String> that will be resolved when success downloading the pdf file
     */
    fun getCompletedEnvelopeCombinedDocumentSingle(
        envelopeId: String,
        update: Boolean
    ): Single<String> {
        var isCompletedEnvelope = false
        // Fetches the envelope without a filter first. Its status is compared with COMPLETED
        // ignoring case, so "completed" and "Completed" both go on to the download.
        return getEnvelopeLiteSingle(envelopeId).flatMap { eLiteApiResp ->
            if (EnvelopeStatus.COMPLETED.toString()
                    .equals(eLiteApiResp.status, ignoreCase = true)
            ) {
                isCompletedEnvelope = true
                downloadEnvelopeCombinedDocumentSingle(eLiteApiResp, update)
            } else {
                // Only a completed envelope has a combined document to download.
                Single.error(
                    DSEnvelopeException(
                        "37",
                        "Failed to get envelope. Envelope status is not completed"
                    )
                )
            }
        }
    }

    /**
     * This function sets the recipients signature image
     *
     * @property envelopeId
     * @property recipientId
     * @property image
     * @return Completable
     */
    fun setRecipientSignature(
        envelopeId: String,
        recipientId: String,
        image: Bitmap
    ): Completable {
        // The user lookup and the call setup run inside the try, and failures there become a
        // DSEnvelopeException. Results of the upload itself are handled by
        // SetRecipientSignatureObserver, which gets this repository as a constructor argument.
        return Completable.create { emitter ->
            try {
                val user = AuthUtils.getAuthUser().user
                val service = EnvelopeCustomService()
                service.setRecipientSignatureImage(
                    user.accountId,
                    envelopeId,
                    recipientId,
                    image
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(SetRecipientSignatureObserver(emitter, this))
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while uploading recipient initials image: $e")
                emitter.onError(
                    DSEnvelopeException(
                        "33",
                        e.message
                    )
                )
            }
        }
    }

    /**
     * This function sets the recipients initials image
     *
     * @property envelopeId
     * @property recipientId
     * @property image
     * @return Completable
     */
    fun setRecipientInitials(
        envelopeId: String,
        recipientId: String,
        image: Bitmap
    ): Completable {
        // Uploads the initials image. Every failure, whether from setup or from the upload,
        // reaches the Completable as a DSEnvelopeException with the same code.
        return Completable.create { emitter ->
            try {
                val user = AuthUtils.getAuthUser().user
                val service = EnvelopeCustomService()
                // Maps the upload's completion straight through and rewraps any error.
                val dispObserver = object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        emitter.onComplete()
                    }

                    override fun onError(exception: Throwable) {
                        emitter.onError(
                            DSEnvelopeException(
                                "34",
                                exception.message
                            )
                        )
                    }
                }

                service.setRecipientInitialsImage(
                    user.accountId,
                    envelopeId,
                    recipientId,
                    image
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribeWith(dispObserver)
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while uploading recipient initials image: $e")
                emitter.onError(
                    DSEnvelopeException(
                        "34",
                        e.message
                    )
                )
            }
        }
    }

    /**
     * This function gets the recipient's e-signature/digital signature
     *
     * @property envelopeId
     * @property recipientId
     * @return Single<UserSignature> of which will be resolved when success with the status of
     * the getting the recipient's e-signature/digital signature
     */
    fun getRecipientSignature(
        envelopeId: String,
        recipientId: String
    ): Single<UserSignature> {
        // Fetches the signature from the server. Both setup failures and request failures are
        // rewrapped as DSEnvelopeException.
        return Single.create { emitter ->
            try {
                val user = AuthUtils.getAuthUser().user
                val service = EnvelopeService()
                service.getRecipientSignature(user.accountId, envelopeId, recipientId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                        { userSignature ->
                            emitter.onSuccess(
                                userSignature
                            )
                        },
                        { throwable ->
                            emitter.onError(
                                DSEnvelopeException(
                                    "35",
                                    throwable.message
                                )
                            )
                        }
                    )
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while retrieving recipient signature: $e")
                emitter.onError(
                    DSEnvelopeException(
                        "35",
                        e.message
                    )
                )

            }
        }
    }

    /**
     * This function caches the envelope and relevant data for offline signing
     *
     * @param envelope
     * @return Single<Envelope>
     */
    fun cacheEnvelopeForOfflineSigning(envelope: Envelope): Single<Envelope> {
        // The envelope row, recipients and custom fields are written as soon as this method is
        // called, on the calling thread and before any subscription. Only the document downloads
        // wait for a subscriber. Passing true stores the row with DownloadStatus.DOWNLOADING.
        cacheDSEnvelopeFromApi(envelope, true)
        cacheDSEnvelopeRecipients(envelope.recipients, envelope.envelopeId)
        cacheDSCustomFields(envelope.customFields, envelope.envelopeId)
        return Single.create { emitter ->
            cacheAllEnvelopeDocumentsFromApi(
                envelope,
                emitter
            )
        }
    }

    /**
     * This function caches all eligible recipients consumer disclosure for offline signing
     *
     * @param envelope
     * @return Single<Envelope>
     */
    fun cacheAllEligibleRecipientsConsumerDisclosureForOfflineSigning(envelope: Envelope): Single<Envelope> {
        // The downloads start when the Single is subscribed. Any failure also marks the envelope's
        // download status as FAILED.
        return Single.create { emitter ->
            cacheConsumerDisclosureForEligibleRecipients(
                envelope,
                emitter
            )
        }
    }

    /**
     * Store behind the three IDisposableHandler overrides at the end of the class. Several
     * observers receive this repository as a constructor argument.
     */
    private val compositeDisposable = CompositeDisposableHandler()

    /**
     * Downloads Envelope Documents from the API and caches them.
     *
     * If successful, it emits the envelope, or else it emits error.
     *
     * @param envelope
     * @param emitter
     */
    private fun cacheAllEnvelopeDocumentsFromApi(
        envelope: Envelope,
        emitter: SingleEmitter<Envelope>
    ) {
        // An envelope without documents cannot be signed offline. Its row is marked FAILED and the
        // Single fails without any download.
        val dsDocuments = envelope.documents
        if (dsDocuments.isNullOrEmpty()) {
            updateDbEnvelopeDownloadStatus(
                envelope,
                DownloadStatus.FAILED
            )

            val dsEnvelopeException = DSEnvelopeException(
                "700",
                "No documents are found in the envelope for Offline Signing"
            )
            emitter.onError(dsEnvelopeException)
        } else {

            // parallel(1) creates a single rail, so documents are downloaded one at a time on the
            // io scheduler, in list order. sequential and toList then wait for all of them.
            Flowable.fromIterable(dsDocuments)
                .parallel(1)
                .runOn(Schedulers.io())
                .map {
                    DSMLog.d(
                        TAG,
                        "Downloading document with envelope: " + envelope.envelopeId + " document: " + it.documentId
                    )
                    // blockingGet holds the rail until this document is done. Any download error
                    // ends the whole flow, and the error handler below runs.
                    cacheDocumentSingle(
                        envelope, it
                    ).blockingGet()
                }
                .sequential()
                .toList()
                .observeOn(Schedulers.trampoline())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    DSMLog.d(
                        TAG,
                        "Envelope documents downloaded successfully"
                    )
                    // The same envelope object that came in is emitted once every document has
                    // been handled.
                    emitter.onSuccess(envelope)

                }, { throwable ->
                    DSMLog.e(
                        TAG,
                        "Exception while downloading Envelope documents ${throwable.message}"
                    )

                    // On any document failure the envelope row is rewritten with
                    // DownloadStatus.FAILED before the error is emitted.
                    updateDbEnvelopeDownloadStatus(
                        envelope,
                        DownloadStatus.FAILED
                    )
                    val dsEnvelopeException =
                        DSEnvelopeException(
                            "700",
                            throwable.message
                        )
                    emitter.onError(dsEnvelopeException)
                })
        }
    }

    /**
     * Downloads and Caches the document from the Envelope documents
     * @param envelope
     * @param dsDocument
     */
    private fun cacheDocumentSingle(
        envelope: Envelope,
        dsDocument: DSDocument
    ): Single<String> {

        // Each subscription starts one document request. The response is handled by
        // CacheDocumentSingleObserver, which gets the emitter, the envelope, the authenticated
        // user, the document and this repository.
        return Single.create { emitter ->
            try {
                val envelopeDocumentsService = EnvelopeDocumentsService()
                val authUser = AuthUtils.getAuthUser()

                // The documentId is passed as a string in the request path.
                envelopeDocumentsService
                    .getEnvelopeDocument(
                        authUser.user.accountId,
                        envelope.envelopeId,
                        dsDocument.documentId.toString()
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe(
                        CacheDocumentSingleObserver(
                            emitter,
                            envelope,
                            authUser,
                            dsDocument,
                            this
                        )
                    )

            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while downloading envelope document $e")
                val dsEnvelopeException =
                    DSEnvelopeException(
                        "700",
                        "Error in downloading envelope document ${e.message}"
                    )
                emitter.onError(dsEnvelopeException)
            }
        }

    }

    /**
     * Caches the document in the files directory of the application and records it in the database
     * @param document
     */
    internal fun cacheEnvelopeDocument(
        envelopeId: String,
        document: Document
    ) {
        // Failures here are only logged, never thrown, so the caller cannot tell that nothing was
        // cached except by the missing row.
        val context = DSMCore.getInstance().context
        // Without a byte stream there is nothing to write, so the method returns without a row.
        val byteStream = document.byteStream ?: run {
            DSMLog.e(TAG, "There is no data in the document")
            return
        }
        // Only documents whose type equals "pdf" exactly are stored. The stream is closed on this
        // early return, because the try below is not entered.
        if (document.type != "pdf") {
            DSMLog.e(TAG, "Invalid document type - ${document.type}")
            byteStream.close()
            return
        }

        var fout: FileOutputStream? = null
        try {
            byteStream.let {
                    val cacheDirPath: String? = context.filesDir?.absolutePath
                    if (cacheDirPath == null) {
                        DSMLog.e(TAG, "CacheDirPath is null.")
                    } else {
                        // Unlike the combined download, the path includes the documentId, for
                        // example <filesDir>/<accountId>/<templateId>/<documentId>/<name>.pdf.
                        val tempFile: String =
                            "$cacheDirPath/${document.accountId}/${document.templateId}/${document.documentId}/${document.name}.${document.type}"
                        val fileTemp = File(tempFile)
                        // Rejects any path that resolves outside the files directory, for example
                        // a name containing "../".
                        if (!isInsideDirectory(File(cacheDirPath), fileTemp)) {
                            DSMLog.e(TAG, "Invalid document path - $tempFile")
                            return
                        }
                        fileTemp.delete()
                        fileTemp.parentFile?.mkdirs() // Create directory if doesn't exists
                        // Same storage choice as the combined download: plain when
                        // PdfUtils.isPDFValid accepts the path, otherwise encrypted through
                        // DSMSecureFile if encryption is enabled, and plain if it is not.
                        if (PdfUtils.isPDFValid(fileTemp)) {
                            fileTemp.createNewFile()
                            fout = FileOutputStream(fileTemp)
                        } else {
                            if (DSISharedPreferences(context).isFileEncryptionEnabled) {
                                fout = DSMSecureFile.Builder(context, fileTemp)
                                    .build()
                                    .fileOutputStream
                            } else {
                                fileTemp.createNewFile()
                                fout = FileOutputStream(fileTemp)
                            }
                        }
                        val buffer = ByteArray(8 * 1024) // Buffer size 8K
                        var bytesRead: Int
                        // also assigns each chunk's byte count to bytesRead before comparing it
                        // with -1, so the loop ends at the end of the stream.
                        while (it.read(buffer).also { bytesRead = it } != -1) {
                            fout?.write(buffer, 0, bytesRead)
                        }
                        fout?.flush() // Flush writer
                        // The uri is set only after a full copy. An exception before this line
                        // leaves document.uri as it was.
                        document.uri = tempFile
                    }
                }
        } catch (e: Exception) {
            e.message?.let { DSMLog.e(TAG, it) }
        } finally {
            fout?.close()
            byteStream.close()
        }
        //insert the document uri in database
        document.uri?.let {
            // Writes the row only when document.uri is non-null, which after a normal run is the
            // file path set above. A null size is stored as 0.
            val documentDao = DSMDomain.getInstance().docusignDb?.envelopeDocumentDao()
            val dbDocument = DbEnvelopeDocument(
                envelopeId = envelopeId,
                documentId = document.documentId,
                name = document.name,
                order = document.order,
                pages = document.pages,
                size = document.size?.toLong() ?: 0,
                uri = document.uri!!
            )
            documentDao?.insertDocument(dbDocument)
        }
    }

    /**
     * Compares canonical paths with a trailing separator added, so /data/files/a/b.pdf is inside
     * /data/files. A sibling directory such as /data/filesX/b.pdf does not match the prefix, and
     * neither does a path that ".." moves outside the base.
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    /**
     * Downloads Consumer Disclosure of all the eligible recipients of the specified Envelope from the API and caches them.
     * It emits error if any exception is encountered while cache consumer disclosures
     * @param envelope
     * @param emitter
     */
    private fun cacheConsumerDisclosureForEligibleRecipients(
        envelope: Envelope,
        emitter: SingleEmitter<Envelope>
    ) {
        // The user lookup and the eligibility check run inside the try. Any failure marks the
        // envelope FAILED and fails the Single.
        try {
            val authUser = AuthUtils.getAuthUser()
            // Only the recipient list from the first element of the returned pair is used.
            val recipients: List<DSEnvelopeRecipient> =
                EnvelopeDto().areRecipientsEligibleForOfflineSigning(envelope, authUser.user).first
            // As with the documents, one rail downloads one recipient's disclosure at a time on
            // the io scheduler, and blockingGet makes each step wait.
            Flowable.fromIterable(recipients).parallel(1).runOn(Schedulers.io())
                .map {
                    DSMLog.d(
                        TAG,
                        "Downloading consumerDisclosure with envelope: " + envelope.envelopeId + " document: " + it.recipientId
                    )
                    cacheRecipientConsumerDisclosureSingle(envelope, it).blockingGet()
                }.sequential().toList().observeOn(Schedulers.trampoline())
                .subscribeOn(Schedulers.io()).subscribe({
                    DSMLog.d(
                        TAG, "Envelope Recipients Consumer Disclosure downloaded successfully"
                    )
                    // An empty eligible list also reaches this point, because toList emits an
                    // empty list, so the Single succeeds with nothing downloaded.
                    emitter.onSuccess(envelope)
                }, { throwable ->
                    DSMLog.e(
                        TAG,
                        "Exception while downloading Envelope Recipient's Consumer Disclosure ${throwable.message}"
                    )
                    // Any disclosure failure marks the envelope row FAILED before the error is
                    // emitted.
                    updateDbEnvelopeDownloadStatus(
                        envelope,
                        DownloadStatus.FAILED
                    )
                    val dsEnvelopeException = DSEnvelopeException(
                        "703",
                        throwable.message
                    )
                    emitter.onError(dsEnvelopeException)
                })
        } catch (e: Exception) {
            DSMLog.e(TAG, "Error while downloading recipient consumer disclosure $e")
            updateDbEnvelopeDownloadStatus(
                envelope,
                DownloadStatus.FAILED
            )
            val dsEnvelopeException =
                DSEnvelopeException(
                    "703",
                    "Error while downloading recipient consumer disclosure $e"
                )
            emitter.onError(dsEnvelopeException)
        }
    }

    /**
     * Downloads and Caches Consumer Disclosure of a particular recipient using its id.
     * It emits error if any exception is encountered while cache consumer disclosure
     * @param envelope
     * @param dsEnvelopeRecipient
     */
    private fun cacheRecipientConsumerDisclosureSingle(
        envelope: Envelope,
        dsEnvelopeRecipient: DSEnvelopeRecipient
    ): Single<String> {
        // Each subscription starts one disclosure request.
        // CacheRecipientConsumerDisclosureObserver receives the recipient, this repository, the
        // envelope and the emitter to finish the Single.
        return Single.create { emitter ->
            try {
                val authUser = AuthUtils.getAuthUser()
                EnvelopeService().getRecipientConsumerDisclosure(
                    authUser.user.accountId,
                    envelope.envelopeId,
                    dsEnvelopeRecipient.recipientId.toString()
                ).subscribeOn(Schedulers.io()).observeOn(Schedulers.trampoline()).subscribe(
                    CacheRecipientConsumerDisclosureObserver(
                        dsEnvelopeRecipient, this, envelope, emitter
                    )
                )
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error while downloading recipient consumer disclosure $e")
                val dsEnvelopeException = DSEnvelopeException(
                    "703",
                    "Error while downloading recipient consumer disclosure ${e.message}"
                )
                emitter.onError(dsEnvelopeException)
            }
        }
    }

    /**
     * Adds the received disposable to CompositeDisposable
     *
     * @param disposable
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        // Delegates to the shared CompositeDisposableHandler.
        compositeDisposable.addDisposableToCompositeDisposable(disposable)
    }

    /**
     * Removes the received disposable from CompositeDisposable
     *
     * @param disposable
     */
    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        // Returns the result of removing the disposable from the shared handler.
        return compositeDisposable.removeDisposableFromCompositeDisposable(disposable)
    }

    /**
     * Clears all disposables from the CompositeDisposable
     */
    override fun clearAllDisposables() {
        // Clears every disposable held by the shared handler.
        compositeDisposable.clearAllDisposables()
    }
}
