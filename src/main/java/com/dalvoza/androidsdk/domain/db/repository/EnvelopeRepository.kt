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

/**
 * Disposal calls are delegated to a CompositeDisposableHandler owned by this repository.
 */
class EnvelopeRepository : IDisposableHandler by CompositeDisposableHandler() {

    companion object {
        const val COMBINED_DOCUMENT_NAME = "combined"
        private val TAG = "EnvelopeRepository"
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
        // When the template has no recipients the list stays null and no recipient or tab rows are
        // written. A null routing order becomes 1, and a null name, email, host or role becomes an
        // empty string.
        val envelopeRecipients = dsTemplateDefinition.recipients?.map {
            // Validation is switched off on the builder before any field is set.
            DSEnvelopeRecipient.Builder().apply { setValidate(false) }.recipientId(it.recipientId)
                .signerName(it.signerName ?: "")
                .signerEmail(it.email ?: "").hostName(it.hostName ?: "")
                .hostEmail(it.hostEmail ?: "")
                .type(it.type)
                .routingOrder(it.routingOrder ?: 1)
                .roleName(it.roleName ?: "")
                .tabs(it.tabs ?: mutableListOf()).build().apply {
                    // Every recipient copied from a template is stored with status SENT, whatever
                    // the template holds.
                    status = RecipientStatus.SENT
                    emailBody = it.emailBody
                    emailSubject = it.emailSubject
                    emailSupportedLanguage = it.emailSupportedLanguage
                }
        }
        // All four writes use the same envelopeId, and the envelope row is written before its
        // custom fields, recipients and documents.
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

    @Throws(DSMException::class)
    fun cacheDSEnvelope(
        template: DSTemplateDefinition,
        envelopeDefaults: DSEnvelopeDefaults,
        envelopeId: String
    ) {
        // Values from the envelope defaults win, and the template's value is used only when the
        // default is null. With emailSubject "Contract" in the defaults and "Please sign" in the
        // template, the row stores "Contract".
        val emailBlurb = envelopeDefaults.emailBlurb ?: template.emailBlurb
        val emailSubject = envelopeDefaults.emailSubject ?: template.emailSubject
        // When docusignDb is null the DAO is null and the insert is skipped without any exception,
        // so a caller cannot tell that nothing was stored.
        val dbEnvelopeDao = DSMDomain.instance.docusignDb?.envelopeDao()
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

    @Throws(DSMException::class)
    private fun cacheDSCustomFields(
        template: DSTemplateDefinition,
        envelopeDefaults: DSEnvelopeDefaults,
        envelopeId: String
    ) {
        // The custom field list is built from the template and the defaults, then stored through
        // the list overload.
        cacheDSCustomFields(EnvelopeDto().buildCustomFields(template, envelopeDefaults), envelopeId)
    }

    @Throws(DSMException::class, DSEnvelopeException::class)
    private fun cacheDSRecipients(
        template: DSTemplateDefinition,
        envelopeDefaults: DSEnvelopeDefaults,
        envelopeId: String
    ) {
        // When EnvelopeDto builds no recipients (null), no recipient or tab rows are written.
        EnvelopeDto().buildRecipients(template, envelopeDefaults)?.let {
            cacheDSEnvelopeRecipients(
                it,
                envelopeId
            )
        }
    }

    /**
     * Same steps and order as the public template overload, but the title, email text and
     * recipients are taken with the envelope defaults applied.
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

    @Throws(DSMException::class, DSEnvelopeException::class, IOException::class)
    private fun cacheEnvelope(dsEnvelope: DSEnvelope, envelopeId: String) {
        cacheDSEnvelope(dsEnvelope, envelopeId)
        cacheDSCustomFields(dsEnvelope.customFields, envelopeId)
        cacheDSEnvelopeRecipients(dsEnvelope.recipients, envelopeId)
        cacheDSEnvelopeDocument(dsEnvelope.documents, envelopeId)
    }

    /**
     * Copies a DSEnvelope as it is. A null created date becomes today, a null download status
     * becomes DEFAULT, and a null hasServerAssignedId becomes false.
     */
    @Throws(DSMException::class)
    private fun cacheDSEnvelope(dsEnvelope: DSEnvelope, envelopeId: String) {
        val dbEnvelopeDao = DSMDomain.instance.docusignDb?.envelopeDao()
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
     * A template-based row always starts as SENT and ADDED_TO_QUEUE, with today's date and no
     * server-assigned id.
     */
    @Throws(DSMException::class)
    private fun cacheDSEnvelope(dsTemplateDefinition: DSTemplateDefinition, envelopeId: String) {
        val dbEnvelopeDao = DSMDomain.instance.docusignDb?.envelopeDao()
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
     * The row to update is found by the envelope's own envelopeId rather than a separate argument,
     * and the same null fallbacks as the insert apply.
     */
    @Throws(DSMException::class)
    private fun updateDSEnvelope(dsEnvelope: DSEnvelope) {
        val dbEnvelopeDao = DSMDomain.instance.docusignDb?.envelopeDao()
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
        // Every column of the row is rewritten from the Envelope, not just the download status.
        // The sync status is reset to DEFAULT and hasServerAssignedId is set to true.
        val dbEnvelopeDao = DSMDomain.instance.docusignDb?.envelopeDao()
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
        // Each recipient's tabs are written before the recipient row itself, and a recipient with
        // null tabs gets only its own row.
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
        // A null or empty tab list returns before any DAO is looked up, so nothing is written.
        if (!dsTabs.isNullOrEmpty()) {
            val dbEnvelopeTabDao = DSMDomain.instance.docusignDb?.envelopeTabDao()
            val dbEnvelopeTabListItemDao = DSMDomain.instance.docusignDb?.envelopeTabListItemDao()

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
                        tabId = dsTab.tabId,
                        tabLabel = dsTab.tabLabel,
                        pageNumber = dsTab.pageNumber,
                        name = dsTab.name,
                        stampType = dsTab.dsStampType,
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
                        required = null,
                        value = dsTab.value,
                        locked = dsTab.locked,
                        validationPattern = dsTab.validationMessage,
                        optional = dsTab.optional,
                        groupName = dsTab.groupName
                    )
                )

                // List items are stored only for LIST tabs. They are linked to their tab by
                // envelopeId and tabId, and items on any other tab type are ignored.
                if (dsTab.type == DSTabType.LIST) {
                    val listItems = dsTab.listItems

                    // A LIST tab with null or empty items is stored as a tab row with no item
                    // rows.
                    if (!listItems.isNullOrEmpty()) {
                        listItems.forEach { tabListItem ->
                            dbEnvelopeTabListItemDao?.insertTabListItem(
                                DbEnvelopeTabListItem(
                                    envelopeId = envelopeId,
                                    tabId = dsTab.tabId,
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

}
