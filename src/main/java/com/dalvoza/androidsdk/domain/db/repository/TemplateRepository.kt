/*
 * Stores a template definition in the local database and the app's files directory, and later
 * rebuilds it from those rows. cacheTemplate writes the template row, the recipients with their
 * tabs and list items, and the custom fields straight away. The documents are then downloaded in
 * parallel, each through cacheDocumentSingle and cacheDocument, which stream the bytes to disk and
 * insert a document row. Failures are gathered in errorDetailsList and cacheStatus, which all the
 * caching methods share, and a failed download marks the template row ERROR. The read side chains
 * DAO queries per table to rebuild a definition, pages over downloaded templates, and deletes
 * child rows before the template row.
 */
package com.dalvoza.androidsdk.domain.db.repository

import androidx.room.EmptyResultSetException

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.models.DbTemplate
import com.dalvoza.androidsdk.domain.db.models.DbTemplateCustomFields
import com.dalvoza.androidsdk.domain.db.models.DbTemplateDocument
import com.dalvoza.androidsdk.domain.db.models.DbTemplateRecipient
import com.dalvoza.androidsdk.domain.db.models.DbTemplateTab
import com.dalvoza.androidsdk.domain.db.models.DbTemplateTabListItem
import com.dalvoza.androidsdk.domain.dto.TemplateDefinitionDto
import com.dalvoza.androidsdk.domain.models.Document
import com.dalvoza.androidsdk.domain.models.TemplateCacheStatus
import com.dalvoza.androidsdk.domain.rest.service.TemplateDocumentsService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.CustomFieldType
import com.dalvoza.androidsdk.dsmodels.DSCacheable
import com.dalvoza.androidsdk.dsmodels.DSCustomFields
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSListCustomField
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabListItem
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.dsmodels.DSTemplateRecipient
import com.dalvoza.androidsdk.dsmodels.DSTextCustomField
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.util.DSListFilter
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.PdfUtils

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.ResponseBody

/**
 * Disposable tracking is delegated to a CompositeDisposableHandler, so the add and remove calls in
 * cacheDocumentSingle go to that one composite. cacheStatus and errorDetailsList are instance
 * state shared by every caching call made on the same repository object.
 */
internal class TemplateRepository : IDisposableHandler by CompositeDisposableHandler() {
    companion object {
        private const val TAG = "TemplateRepository"
        /**
         * Chunk size in bytes for each read from a response stream in cacheDocument.
         */
        const val DATA_BUFFER_SIZE = 8192
        const val ERROR_DOCUMENT_CACHE_DIR_NULL = "CacheDirPath is null"
        const val ERROR_DOCUMENT_NO_DATA = "There is no data in the document"
        const val ERROR_DOCUMENT_INVALID_TYPE = "Invalid document type"
        const val ERROR_TEMPLATE_NO_DOCUMENTS = "There are no documents in the template"
        /**
         * Degree of parallelism for document downloads: up to this many rails run on the io
         * scheduler at once. For example, 12 documents are spread over 5 rails, so at most 5
         * requests are in flight.
         */
        const val DOCUMENTS_TO_DOWNLOAD_IN_BATCH = 5
    }

    /**
     * Outcome of caching. The methods below set isCached to false on any failure and build
     * errorDetails from errorDetailsList. It is public and mutable, so callers can read it after
     * cacheTemplate's Single ends.
     */
    var cacheStatus = TemplateCacheStatus()
    /**
     * Messages from failed steps: missing data, wrong type, a null directory, I/O errors or
     * network errors. getErrorDetails joins them into cacheStatus.errorDetails. Nothing in this
     * class removes entries, so messages from earlier calls on the same instance stay in the list.
     */
    private val errorDetailsList: MutableList<String> = mutableListOf()

    /**
     * For a non-cacheable definition, returns a Single that fails with the reason from its
     * DSCacheable and writes nothing. Otherwise the template, recipient, tab and custom-field rows
     * are written now, on the caller's thread, before the Single is even returned. Only the
     * document downloads wait for a subscription.
     */
    fun cacheTemplate(template: DSTemplateDefinition): Single<DSTemplate> {
        return if (!template.cacheable.isCacheable) {
            // Copies the definition's own reason into cacheStatus, so the exception below carries
            // that text.
            cacheStatus.setCacheStatus(false, template.cacheable.errorDetails)
            return Single.create { subscriber ->
                subscriber.onError(
                    DSTemplateException(
                        cacheStatus.errorDetails
                    )
                )
            }
        } else {
            // The template row goes in first with status DOWNLOADED. If document caching fails
            // later, updateTemplateWithErrorStatus switches it to ERROR.
            cacheDSTemplate(template)
            // Each recipient also writes its tab rows and its list-item rows.
            cacheDSRecipients(template)
            cacheDSCustomFields(template)

            // Single.create defers the downloads until subscription. The emitter is passed down so
            // the parallel flow can end it with success or with an error.
            Single.create { subscriber ->
                cacheAllDocumentsConcurrently(template, subscriber)
            }
        }
    }

    /**
     * Downloads and stores every document of the template. When all succeed, the emitter gets a
     * DSTemplate holding only the id and the name. A failure of any one document ends the whole
     * flow: cacheStatus is marked not cached, the template row is set to ERROR, and the emitter
     * fails with the joined error text. A null or empty document list fails the same way without
     * any request.
     */
    private fun cacheAllDocumentsConcurrently(
        template: DSTemplateDefinition,
        subscriber: SingleEmitter<DSTemplate>
    ) {
        // Null and empty lists both take the else branch, so a template without documents counts
        // as a failed cache.
        if (!template.documents.isNullOrEmpty()) {
            template.documents?.let {
                // Documents are spread over the rails and run on the io scheduler. sequential and
                // toList then gather one result per document into a single list.
                Flowable.fromIterable(it)
                    .parallel(DOCUMENTS_TO_DOWNLOAD_IN_BATCH)
                    .runOn(Schedulers.io())
                    .map { document ->
                        DSMLog.d(
                            TAG, "Downloading document with template: ${template.templateId}" +
                                    " document: ${document.documentId}"
                        )

                        // blockingGet holds the rail's io thread until this document is downloaded
                        // and written. An error from the inner Single is rethrown here and ends
                        // the parallel flow.
                        cacheDocumentSingle(template, document).blockingGet()
                    }
                    .sequential()
                    .toList()
                    .observeOn(Schedulers.trampoline())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        // Reached only after toList has collected a document id for every
                        // document, so every file has been written and has a row.
                        DSMLog.d(TAG, "Template documents downloaded successfully")
                        subscriber.onSuccess(
                            DSTemplate(
                                templateId = template.templateId,
                                templateName = template.name
                            )
                        )
                    }, { exception ->
                        cacheStatus.isCached = false
                        // The text comes from errorDetailsList, which cacheDocumentSingle and
                        // cacheDocument filled before the failure reached this point.
                        cacheStatus.setCacheStatus(cacheStatus.isCached, getErrorDetails())
                        DSMLog.e(TAG, "Exception while downloading Template documents " +
                                cacheStatus.errorDetails)
                        // Marks the template row ERROR. getCachedTemplateSingle then refuses it
                        // under its default status check, and getDownloadedTemplatesSingle leaves
                        // it out.
                        updateTemplateWithErrorStatus(template.templateId)
                        subscriber.onError(
                            DSTemplateException(
                                cacheStatus.errorDetails
                            )
                        )
                    })
            }
        } else {
            // The metadata rows written by cacheTemplate stay in place; only their status is
            // flagged below.
            cacheStatus.isCached = false
            errorDetailsList.add(ERROR_TEMPLATE_NO_DOCUMENTS)
            DSMLog.d(TAG, "Template documents are either null or empty")
            cacheStatus.setCacheStatus(cacheStatus.isCached, getErrorDetails())
            updateTemplateWithErrorStatus(template.templateId)
            subscriber.onError(
                DSTemplateException(
                    cacheStatus.errorDetails
                )
            )
        }
    }

    /**
     * Sets the stored template's download status to ERROR. Nothing happens when the domain
     * instance or its database is null.
     */
    private fun updateTemplateWithErrorStatus(templateId: String) {
        val templateDao = DSMDomain.getInstance()?.docusignDb?.templateDao()
        templateDao?.updateTemplateWithDowloadStatus(
            templateId,
            DownloadStatus.ERROR
        )
    }

    /**
     * Appends every collected message to cacheStatus.errorDetails and returns the result. Messages
     * are separated by one space, with none after the last. For example, messages A and B add "A
     * B" to whatever errorDetails already holds. Each call appends the whole list again.
     */
    private fun getErrorDetails() : String? {
        errorDetailsList.indices.forEach { index ->
            cacheStatus.errorDetails +=
                errorDetailsList[index] +
                        if (index == errorDetailsList.size - 1) "" else " "
        }
        return cacheStatus.errorDetails
    }

    /**
     * Maps the definition's top-level fields to a DbTemplate and inserts it. The status is
     * DOWNLOADED before any document has been fetched.
     */
    private fun cacheDSTemplate(template: DSTemplateDefinition) {
        val templateDao = DSMDomain.getInstance()?.docusignDb?.templateDao()
        val dbTemplate = DbTemplate(
            templateId = template.templateId,
            description = template.description,
            downloadStatus = DownloadStatus.DOWNLOADED,
            emailBlurb = template.emailBlurb,
            emailSubject = template.emailSubject,
            lastModifiedDateTime = template.lastModified,
            name = template.name,
            pageCount = template.pageCount,
            uri = template.uri,
            brandId = template.brandId
        )
        templateDao?.insertTemplate(dbTemplate)
    }

    /**
     * Inserts one row per tab, tagged with the template id. LIST tabs also get one row per list
     * item. A null or empty tab list writes nothing.
     */
    private fun cacheDSTabs(template: DSTemplateDefinition, dsTabs: List<DSTab>?) {
        if (!dsTabs.isNullOrEmpty()) {
            val tabDao = DSMDomain.getInstance()?.docusignDb?.templateTabDao()
            val tabListItemDao = DSMDomain.getInstance()?.docusignDb?.templateTabListItemDao()
            // A missing tabId is stored as an empty string, both on the tab row and on its list
            // items. The items link to their tab by that same value.
            dsTabs.forEach { itTab ->
                val dbTab = DbTemplateTab(
                    documentId = itTab.documentId,
                    recipientId = itTab.recipientId,
                    templateId = template.templateId,
                    xPosition = itTab.xPosition,
                    yPosition = itTab.yPosition,
                    height = itTab.height,
                    width = itTab.width,
                    type = itTab.type,
                    tabIdUuid = itTab.tabId ?: "",
                    tabLabel = itTab.tabLabel,
                    pageNumber = itTab.pageNumber,
                    name = itTab.name,
                    optional = itTab.optional,
                    groupName = itTab.groupName,
                    locked = itTab.locked,
                    validationMessage = itTab.validationMessage,
                    value = itTab.value,
                    dsStampType = itTab.dsStampType,
                    maxLength = itTab.maxLength,
                    scaleValue = itTab.scaleValue,
                    disableAutoSize = itTab.disableAutoSize,
                    font = itTab.font,
                    fontColor = itTab.fontColor,
                    fontSize = itTab.fontSize,
                    anchorString = itTab.anchorString,
                    anchorUnits = itTab.anchorUnits,
                    anchorXOffset = itTab.anchorXOffset,
                    anchorYOffset = itTab.anchorYOffset,
                    anchorIgnoreIfNotPresent = itTab.anchorIgnoreIfNotPresent,
                    anchorCaseSensitive = itTab.anchorCaseSensitive,
                    groupLabel = itTab.groupLabel,
                    minimumRequired = itTab.minimumRequired,
                    maximumAllowed = itTab.maximumAllowed,
                    groupRule = itTab.groupRule,
                    tabGroupLabel = itTab.tabGroupLabel,
                    tooltip = itTab.tooltip,
                    conditionalParentLabel = itTab.conditionalParentLabel,
                    conditionalParentValue = itTab.conditionalParentValue
                )
                tabDao?.insertTab(dbTab)
                // for tabs from the type list items are added.
                if (itTab.type == DSTabType.LIST) {
                    val listItems = itTab.listItems
                    if (!listItems.isNullOrEmpty()) {
                        listItems.forEach { itTabListItem ->
                            val dbTabListItem =
                                DbTemplateTabListItem(
                                    templateId = template.templateId,
                                    tabIdUuid = itTab.tabId ?: "",
                                    text = itTabListItem.text,
                                    value = itTabListItem.value,
                                    selected = itTabListItem.selected
                                )
                            tabListItemDao?.insertTabListItem(dbTabListItem)
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts a row per recipient and writes that recipient's tabs before its own row. A null or
     * empty recipient list writes nothing.
     */
    private fun cacheDSRecipients(
        template: DSTemplateDefinition
    ) {
        val recipients = template.recipients
        val recipientDao = DSMDomain.getInstance()?.docusignDb?.templateRecipientDao()
        if (!recipients.isNullOrEmpty()) {
            recipients.forEach { itRecipient ->
                // cache all the tabs(Text + List) for the given recipient
                cacheDSTabs(template, itRecipient.tabs)

                // The recipient row keeps templateId and recipientId. Tabs are fetched by that
                // same pair in getCachedTemplateSingle and deleted by it in
                // removeCachedTemplateSingle.
                val dbRecipient = DbTemplateRecipient(
                    templateId = template.templateId,
                    recipientId = (itRecipient.recipientId),
                    hostEmail = itRecipient.hostEmail,
                    email = itRecipient.email,
                    hostName = itRecipient.hostName,
                    name = itRecipient.signerName,
                    roleName = itRecipient.roleName,
                    routingOrder = itRecipient.routingOrder,
                    status = itRecipient.status,
                    type = itRecipient.type,
                    emailBody = itRecipient.emailBody,
                    emailSubject = itRecipient.emailSubject,
                    emailSupportedLanguage = itRecipient.emailSupportedLanguage,
                    signInEachLocation = itRecipient.signInEachLocation
                )

                recipientDao?.insertRecipient(dbRecipient)
            }
        }
    }

    /**
     * Downloads one document, writes it through cacheDocument and emits the document id as a
     * string. Errors from the user lookup, the request or the write end this Single with a
     * DSTemplateException. Its text is cacheStatus.errorDetails as it stands at that moment, and
     * the raw message goes into errorDetailsList.
     */
    private fun cacheDocumentSingle(template: DSTemplateDefinition, document: DSDocument): Single<String> {
        return Single.create { subscriber ->
            try {
                // Reading the signed-in user can throw. The catch at the end of this block turns
                // that into a failed Single.
                val user = AuthUtils.getAuthUser().user
                val service = TemplateDocumentsService()
                service.getTemplateDocument(
                    user.accountId,
                    template.templateId,
                    document.documentId.toString()
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.trampoline())
                    .subscribe( object : SingleObserver<ResponseBody> {
                        // Kept so the subscription can be taken out of the shared composite once
                        // the request finishes, whether it succeeds or fails.
                        var templateDocumentDisposable: Disposable? = null
                        override fun onSuccess(t: ResponseBody) {
                            templateDocumentDisposable?.let {
                                // remove the Disposables from the CompositeDisposable for dispose of all when onDestroy is called
                                // i.e. user navigates out of docusign sdk ui.
                                removeDisposableFromCompositeDisposable(it)
                            }
                            // The stream is passed on unread. cacheDocument consumes and closes
                            // it.
                            val data = t.byteStream()
                            // pages and order default to 0 when missing. type is the response's
                            // content subtype, for example "pdf" for application/pdf, which
                            // cacheDocument requires.
                            val doc = Document(
                                templateId = template.templateId,
                                accountId = user.accountId,
                                documentId = document.documentId,
                                name = document.name,
                                pages = document.pages ?: 0,
                                order = document.order ?: 0,
                                byteStream = data,
                                size = t.contentLength(),
                                type = t.contentType()?.subtype(),
                                uri = null
                            )
                            // cacheDocument reports problems only through cacheStatus and
                            // errorDetailsList, never by throwing. A null uri afterwards means
                            // nothing was written, and this Single then fails for that document.
                            cacheDocument(doc)
                            if (doc.uri == null) {
                                subscriber.onError(DSTemplateException(cacheStatus.errorDetails))
                                return
                            }
                            subscriber.onSuccess(document.documentId.toString())
                        }

                        // Registers the request with the shared composite, so disposing that
                        // composite also cancels a download still in flight.
                        override fun onSubscribe(d: Disposable) {
                            templateDocumentDisposable = d
                            addDisposableToCompositeDisposable(d)
                        }

                        // Network and server errors arrive here. The message is collected before
                        // this document's Single fails.
                        override fun onError(e: Throwable) {
                            templateDocumentDisposable?.let {
                                removeDisposableFromCompositeDisposable(it)
                            }
                            if (e.message != null) {
                                errorDetailsList.add(e.message!!)
                            }
                            DSMLog.e(TAG, e)
                            subscriber.onError(DSTemplateException(cacheStatus.errorDetails))
                        }
                    })
            } catch(ex: Exception) {
                // Reached for failures thrown while the request is being set up, such as the user
                // lookup or the service call itself.
                if (ex.message != null) {
                    errorDetailsList.add(ex.message!!)
                }
                DSMLog.e(TAG, "Error while downloading template document " + ex)
                subscriber.onError(DSTemplateException(cacheStatus.errorDetails))
            }
        }
    }

    /**
     * Writes a document's bytes to filesDir/accountId/templateId/documentId/name.type. On success
     * it stores that path in document.uri and inserts a DbTemplateDocument row. The checked
     * failures never throw out of here: missing data, a non-pdf type, a null files directory, a
     * path outside that directory and I/O errors each set isCached to false, add a message and
     * leave uri null.
     */
    internal fun cacheDocument(document: Document) {
        var outputStream: FileOutputStream? = null
        val context = DSMCore.getInstance().context

        val byteStream = document.byteStream
        // There is nothing to read and nothing to close, so the method returns at once.
        if (byteStream == null) {
            cacheStatus.isCached = false
            errorDetailsList.add(ERROR_DOCUMENT_NO_DATA)
            DSMLog.e(TAG, ERROR_DOCUMENT_NO_DATA)
            return
        }
        // Only a subtype of exactly "pdf" is accepted. For example, "octet-stream" or a null type
        // is rejected, and the input is closed before returning.
        if (document.type != "pdf") {
            cacheStatus.isCached = false
            errorDetailsList.add(ERROR_DOCUMENT_INVALID_TYPE +
                    " - Document type: ${document.type}")
            DSMLog.e(TAG, ERROR_DOCUMENT_INVALID_TYPE + " - ${document.type}")
            byteStream.close()
            return
        }
        val dsFolder: String
        try {
            // The base is context.filesDir. When its path is null, no file is written and uri
            // stays null.
            val cacheDirPath = context.filesDir?.absolutePath
            if (cacheDirPath == null) {
                cacheStatus.isCached =  false
                errorDetailsList.add(ERROR_DOCUMENT_CACHE_DIR_NULL)
                DSMLog.e(TAG, ERROR_DOCUMENT_CACHE_DIR_NULL + '.')
            } else {
                // Example: base B, account a1, template t1, document 3 and name Lease give
                // B/a1/t1/3/Lease.pdf.
                dsFolder =
                    (cacheDirPath +
                            "/" + document.accountId +
                            "/" + document.templateId +
                            "/" + document.documentId +
                            "/" + document.name + "." + document.type)
                // The name and the ids are part of the path, so a segment such as .. could resolve
                // outside the base. Such a path is rejected with an IOException, which the catch
                // below records.
                if (!isInsideDirectory(cacheDirPath, dsFolder)) {
                    throw IOException("Invalid document path")
                }
                val file = File(dsFolder)
                // Any earlier copy is removed first. delete's result is ignored, so a missing file
                // is fine. mkdirs then creates the account, template and document folders.
                file.delete()
                file.parentFile?.mkdirs()
                val createdFile = File(dsFolder)
                // Picks one of three outputs. If PdfUtils.isPDFValid accepts the new path, a plain
                // stream is used. Otherwise, with the file-encryption preference on, the stream
                // comes from DSMSecureFile. Otherwise a plain stream is used.
                if (PdfUtils.isPDFValid(createdFile)) {
                    createdFile.createNewFile()
                    outputStream = FileOutputStream(createdFile)
                } else if (DSISharedPreferences(context).isFileEncryptionEnabled) { // if the preference is to enable encryption, encrypt all types of files
                    val secureFile = DSMSecureFile.Builder(context, createdFile).build()
                    outputStream = secureFile.fileOutputStream
                } else { // write file
                    createdFile.createNewFile()
                    outputStream = FileOutputStream(createdFile)
                }
                // Copies in 8192-byte chunks until read returns -1. For example, a 20000-byte body
                // is written in reads of up to 8192, 8192 and 3616 bytes.
                val data = ByteArray(DATA_BUFFER_SIZE)
                var read: Int

                do {
                    read = byteStream.read(data)
                    if (read != -1 && outputStream != null) {
                        outputStream.write(data, 0, read)
                    }
                } while (read != -1)
                // uri is set only after the flush. An exception anywhere above skips this, so a
                // non-null uri marks a finished write.
                outputStream?.flush()
                document.uri = dsFolder
            }
        } catch (ex: Exception) {
            // A message is collected only when the exception has one. An exception with a null
            // message still marks the cache as failed.
            cacheStatus.isCached = false
            if (ex.message != null) {
                errorDetailsList.add(ex.message!!)
                DSMLog.e(TAG, ex.message.toString())
            }
        } finally {
            // Both streams are closed whether the write succeeded or not.
            outputStream?.close()
            byteStream.close()
        }

        // Only a finished write gets a row. size falls back to 0 only when it is null.
        if (document.uri != null) {
            val documentDao = DSMDomain.getInstance()?.docusignDb?.templateDocumentDao()
            val dbDocument = DbTemplateDocument(
                templateId = document.templateId,
                documentId = document.documentId,
                name = document.name,
                order = document.order,
                pages = document.pages,
                size = document.size ?: 0,
                uri = document.uri!!
            )

            documentDao?.insertDocument(dbDocument)
        }
    }

    /**
     * True only when the canonical form of path lies strictly below baseDir. Appending the
     * separator keeps a sibling such as base2 from matching base, and the base itself does not
     * count. canonicalPath resolves .. segments and can throw IOException, which cacheDocument's
     * catch handles.
     */
    private fun isInsideDirectory(baseDir: String, path: String): Boolean {
        val basePath = File(baseDir).canonicalPath
        val targetPath = File(path).canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Writes list and text custom fields into one table and tells them apart by CustomFieldType.
     * Only list fields carry listItems. A null customFields object writes nothing.
     */
    private fun cacheDSCustomFields(
        template: DSTemplateDefinition
    ) {
        val customFields = template.customFields
        val listCustomFieldDao = DSMDomain.getInstance()?.docusignDb?.templateCustomFieldsDao()

        if (customFields != null) {
            val listCustomFields = customFields.listCustomFields
            val textCustomFields = customFields.textCustomFields

            // if list custom fields not null, cache data for the same
            if (!listCustomFields.isNullOrEmpty()) {
                listCustomFields.forEach { itListCustomField ->
                    val dbListCustomFields = DbTemplateCustomFields(
                        templateId = template.templateId,
                        type = CustomFieldType.LIST,
                        fieldId = itListCustomField.fieldId,
                        name = itListCustomField.name,
                        show = itListCustomField.show,
                        required = itListCustomField.required,
                        value = itListCustomField.value,
                        listItems = itListCustomField.listItems
                    )

                    listCustomFieldDao?.insertCustomFields(dbListCustomFields)
                }
            }

            // if text custom fields not null, cache data for the same
            if (!textCustomFields.isNullOrEmpty()) {
                textCustomFields.forEach { itTextCustomField ->
                    val dbTextCustomFields = DbTemplateCustomFields(
                        templateId = template.templateId,
                        type = CustomFieldType.TEXT,
                        fieldId = itTextCustomField.fieldId,
                        name = itTextCustomField.name,
                        show = itTextCustomField.show,
                        required = itTextCustomField.required,
                        value = itTextCustomField.value
                    )

                    listCustomFieldDao?.insertCustomFields(dbTextCustomFields)
                }
            }
        }
    }

    /**
     * Reads only the template row and maps it, without recipients, tabs, custom fields or
     * documents. Returns null when the database is unavailable. Any query error, including a
     * missing row, is logged and forwarded.
     */
    fun getCachedTemplateLiteSingle(templateId: String): Single<DSTemplateDefinition>? {
        val templateDao = DSMDomain.getInstance()?.docusignDb?.templateDao()
        return if (templateDao != null) {
            Single.create { subscriber ->
                templateDao.getTemplateById(templateId)
                    .subscribe({
                        val templateDefDto = TemplateDefinitionDto()
                        subscriber.onSuccess(templateDefDto.getDSTemplateDefinitionFromDb(it))
                    }, {
                        DSMLog.e(
                            TAG,
                            "error retrieving from Template table - ${it.message}",
                            it
                        )
                        subscriber.onError(it)
                    })
            }
        } else null
    }

    /**
     * Rebuilds a full definition by querying, in order, the template, its recipients with their
     * tabs and list items, its custom fields and its documents. With checkDownloadStatus true, a
     * row marked ERROR fails with a DSTemplateException. removeCachedTemplateSingle passes false,
     * so a failed template can still be read and deleted. Returns null when any of the six DAOs is
     * unavailable.
     */
    fun getCachedTemplateSingle(
        templateId: String,
        checkDownloadStatus: Boolean = true
    ): Single<DSTemplateDefinition>? {
        val templateDao = DSMDomain.getInstance()?.docusignDb?.templateDao()
        val recipientDao= DSMDomain.getInstance()?.docusignDb?.templateRecipientDao()
        val tabDao= DSMDomain.getInstance()?.docusignDb?.templateTabDao()
        val tabListItemDao= DSMDomain.getInstance()?.docusignDb?.templateTabListItemDao()
        val customFieldsDao= DSMDomain.getInstance()?.docusignDb?.templateCustomFieldsDao()
        val documentDao= DSMDomain.getInstance()?.docusignDb?.templateDocumentDao()

        return if (templateDao != null && recipientDao != null
            && tabDao != null && tabListItemDao != null
            && customFieldsDao != null && documentDao != null)
        {
            Single.create { subscriber ->
                var isError = false
                // Holds only the id until the template row is mapped. The later queries fill in
                // the recipients, custom fields and documents.
                var dsTemplateDefinition = DSTemplateDefinition(
                    templateId = templateId,
                    cacheable = DSCacheable()
                )

                // Every callback below sets isError when it signals an error. The checks after
                // each step stop the chain only if that callback has already run by the time
                // subscribe returns.
                templateDao.getTemplateById(templateId)
                    .subscribe({ template ->
                        if (checkDownloadStatus && template.downloadStatus == DownloadStatus.ERROR) {
                            // A row that a failed cacheTemplate marked ERROR is refused here,
                            // unless the status check is turned off.
                            DSMLog.e(TAG, "error in downloading the template")
                            subscriber.onError(DSTemplateException("Template downloaded with error"))
                            isError = true
                            return@subscribe
                        }

                        val templateDefDto = TemplateDefinitionDto()
                        dsTemplateDefinition =
                            templateDefDto.getDSTemplateDefinitionFromDb(template)
                    }, {
                        // A missing template row (EmptyResultSetException) is forwarded without
                        // logging. Every other error is logged first.
                        if (it !is EmptyResultSetException) {
                            DSMLog.e(
                                TAG,
                                "error retrieving from Template table - ${it.message}",
                                it
                            )
                        }
                        subscriber.onError(it)
                        isError = true
                        return@subscribe
                    })

                if(isError) return@create

                recipientDao.getTemplateRecipients(templateId)
                    .subscribe({ dbRecipients ->
                        val dsRecipients = mutableListOf<DSTemplateRecipient>()
                        dbRecipients.forEach { dbRecipient ->
                            val templateDefDto = TemplateDefinitionDto()
                            val recipient = templateDefDto.getDSTemplateRecipientFromDb(dbRecipient)

                            // Tabs are looked up by recipientId and templateId, the same pair
                            // cacheDSTabs and cacheDSRecipients wrote.
                            tabDao.getRecipientTabs(dbRecipient.recipientId, templateId)
                                .subscribe({ dbTabs ->
                                    val dsTabs = mutableListOf<DSTab>()
                                    dbTabs.forEach { dbTab ->
                                        var listItems : List<DSTabListItem>? = null
                                        // Only LIST tabs have items. Every other tab passes a null
                                        // list to the mapper.
                                        if (dbTab.type == DSTabType.LIST) {
                                            // Items are read by tabIdUuid, the key cacheDSTabs
                                            // stored them under.
                                            tabListItemDao.getTabListItems(dbTab.tabIdUuid)
                                                .subscribe({ dbListItems ->
                                                    val templateDefDtoOfList = TemplateDefinitionDto()
                                                    listItems = templateDefDtoOfList
                                                        .getDSTemplateTabListItemsFromDb(dbListItems)
                                                }, {
                                                    DSMLog.e(
                                                        TAG,
                                                        "error retrieving from TemplateTabListItem table ${it.message}",
                                                        it
                                                    )
                                                    subscriber.onError(it)
                                                    isError = true
                                                    return@subscribe
                                                })
                                        }
                                        dsTabs.add(
                                            TemplateDefinitionDto().getDSTemplateTabFromDb(
                                                dbTab, listItems
                                            )
                                        )
                                    }
                                    recipient.tabs = dsTabs
                                }, {
                                    DSMLog.e(
                                        TAG,
                                        "error retrieving from TemplateTab table ${it.message}",
                                        it
                                    )
                                    subscriber.onError(it)
                                    isError = true
                                    return@subscribe
                                })

                            // The same list object is assigned on every pass, so after the loop
                            // the definition holds every recipient in query order.
                            dsRecipients.add(recipient)
                            dsTemplateDefinition.recipients = dsRecipients
                        }
                    }, {
                        DSMLog.e(
                            TAG,
                            "error retrieving from TemplateRecipient table ${it.message}",
                            it
                        )
                        subscriber.onError(it)
                        isError = true
                        return@subscribe
                    })

                if(isError) return@create


                customFieldsDao.getTemplateCustomFields(templateId)
                    .subscribe({ dbCustomFields ->
                        val dsListCfList = mutableListOf<DSListCustomField>()
                        val dsTextCfList = mutableListOf<DSTextCustomField>()

                        // Rows are split back into text and list fields by their stored type. A
                        // row of any other type is dropped.
                        dbCustomFields.forEach { dbCustomField ->
                            if (dbCustomField.type == CustomFieldType.TEXT) {
                                dsTextCfList.add(
                                    TemplateDefinitionDto().getDSTemplateTextCustomFieldFromDb(
                                        dbCustomField
                                    )
                                )
                            } else if (dbCustomField.type == CustomFieldType.LIST) {
                                dsListCfList.add(
                                    TemplateDefinitionDto().getDSTemplateListCustomFieldFromDb(
                                        dbCustomField
                                    )
                                )
                            }
                        }
                        // Once this callback has run, customFields is set even when no rows exist,
                        // with both lists empty.
                        dsTemplateDefinition.customFields = DSCustomFields(
                            listCustomFields = dsListCfList,
                            textCustomFields = dsTextCfList
                        )
                    }, {
                        DSMLog.e(
                            TAG,
                            "error retrieving from TemplateCustomFields table ${it.message}",
                            it
                        )
                        subscriber.onError(it)
                        isError = true
                        return@subscribe
                    })

                if(isError) return@create

                // Document rows carry the file path that cacheDocument wrote, and they are mapped
                // back into DSDocument objects.
                documentDao.getTemplateDocuments(templateId)
                    .subscribe({ dbDocuments ->
                        val documents = mutableListOf<DSDocument>()
                        dbDocuments.forEach { dbDocument ->
                            val templateDefDto = TemplateDefinitionDto()
                            documents.add(templateDefDto.getDSDocumentFromDb(dbDocument))
                        }
                        dsTemplateDefinition.documents = documents
                    }, {
                        DSMLog.e(
                            TAG,
                            "error retrieving from TemplateDocuments table ${it.message}",
                            it
                        )
                        subscriber.onError(it)
                        isError = true
                        return@subscribe
                    })

                if(isError) return@create

                // Reached only when none of the isError checks above stopped the chain.
                subscriber.onSuccess(dsTemplateDefinition)
            }
        } else null
    }

    /**
     * Deletes a template's rows in this order: tabs for each recipient listed on the given
     * definition, then recipients, custom fields, documents, and last the template row. Emits true
     * on success. Any exception becomes a DSTemplateException with a fixed message. Returns null
     * when any of the five DAOs is unavailable.
     */
    fun removeCachedTemplateSingle(template: DSTemplateDefinition): Single<Any>? {
        val templateDao = DSMDomain.getInstance()?.docusignDb?.templateDao()
        val recipientDao= DSMDomain.getInstance()?.docusignDb?.templateRecipientDao()
        val tabDao= DSMDomain.getInstance()?.docusignDb?.templateTabDao()
        val customFieldsDao= DSMDomain.getInstance()?.docusignDb?.templateCustomFieldsDao()
        val documentDao= DSMDomain.getInstance()?.docusignDb?.templateDocumentDao()

        return if (templateDao != null && recipientDao != null
            && tabDao != null && customFieldsDao != null && documentDao != null) {
            Single.create { subscriber ->
                try {
                    // First delete all dependent db rows - recipient-tab, template-recipient,
                    // template-custom fields, template-documents and finally the template.
                    template.recipients?.forEach { itRecipient ->
                        tabDao.deleteTemplateRecipientTabs(
                            templateId = template.templateId,
                            recipientId = itRecipient.recipientId
                        )
                    }

                    recipientDao.deleteTemplateRecipients(template.templateId)
                    customFieldsDao.deleteTemplateCustomFields(template.templateId)
                    documentDao.deleteTemplateDocuments(template.templateId)
                    templateDao.deleteTemplate(template.templateId)

                    subscriber.onSuccess(true)
                } catch (ex: Exception) {
                    subscriber.onError(
                        DSTemplateException(
                            "Unable to delete template from DB"
                        )
                    )
                }
            }
        } else null
    }

    /**
     * Loads the stored definition without the download-status check, so a template marked ERROR
     * can still be removed. It then deletes using that definition's recipients. Returns null when
     * the database is unavailable, and fails when the template row does not exist.
     */
    fun removeCachedTemplateSingle(templateId: String): Single<Any>? {
        return getCachedTemplateSingle(templateId, false)?.flatMap { template ->
            removeCachedTemplateSingle(template)
        }
    }

    /**
     * Returns one page of full definitions for templates marked DOWNLOADED. It loads the list,
     * answers with an empty page if startPosition is past its end, and otherwise loads each
     * definition and emits the page once every lookup has finished. Failed lookups are dropped,
     * and items are in the order their lookups completed.
     */
    fun getDownloadedTemplatesFullDefinitionSingle(listFilter: DSListFilter): Single<List<DSTemplateDefinition>>? {
        val downloadTemplatesSingle = getDownloadedTemplatesSingle()
        if (downloadTemplatesSingle == null) {
            DSMLog.e(TAG, "Error retrieving getDownloadedTemplatesFullDefinitionSingle from DB")
            return null
        }
        return Single.create { subscriber ->
            downloadTemplatesSingle
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dsTemplates ->
                    val dsTemplateDefs = mutableListOf<DSTemplateDefinition>()
                    // Number of lookups still expected to deliver a definition. Each failure
                    // lowers it, so the completion check can still be met.
                    var listSize = dsTemplates.size
                    // Example: 3 templates and startPosition 3 give an empty page at once, and no
                    // definition is loaded.
                    if (listFilter.startPosition >= listSize) {
                        subscriber.onSuccess(emptyList())
                        return@subscribe
                    }
                    // Emits the requested page once every lookup has finished, loaded or failed.
                    fun emitPageWhenAllFinished() {
                        // Emits when the loaded count equals the remaining expected total. All
                        // these callbacks are observed on the main thread, so the counters are
                        // changed on one thread.
                        if (listSize == dsTemplateDefs.size) {
                            // Example: 7 loaded, startPosition 5, count 5. Since 10 is greater
                            // than 7, endIndex is 7 and the page holds items 5 and 6. minOf stops
                            // the start from passing the end when failures have shrunk the list
                            // below startPosition.
                            val endIndex = if (listFilter.startPosition + listFilter.count <= dsTemplateDefs.size)
                                listFilter.startPosition + listFilter.count
                            else dsTemplateDefs.size
                            //logic for pagination
                            subscriber.onSuccess(dsTemplateDefs.subList(minOf(listFilter.startPosition, endIndex), endIndex))
                        }
                    }
                    dsTemplates.forEach { dsTemplate ->
                        getCachedTemplateSingle(dsTemplate.templateId)
                            ?.subscribeOn(Schedulers.io())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe({ dsTemplateDef ->
                                dsTemplateDefs.add(dsTemplateDef)
                                emitPageWhenAllFinished()
                            }, {
                                // A failed lookup lowers the target instead of adding an item,
                                // then checks whether the page can be emitted.
                                listSize--
                                DSMLog.e(TAG, "Error in Getting Downloaded TemplateDefinition: ${it.message}")
                                emitPageWhenAllFinished()
                            })
                    }
                }, {
                    DSMLog.e(TAG, "Error in Getting Downloaded Templates: ${it.message}")
                    subscriber.onError(
                        DSTemplateException(
                            it.message
                        )
                    )
                })
        }
    }

    /**
     * Lists templates whose status is DOWNLOADED, mapped to DSTemplate, so templates set to ERROR
     * are left out. Returns null when the database is unavailable.
     */
    fun getDownloadedTemplatesSingle(): Single<List<DSTemplate>>? {
        val templateDao = DSMDomain.getInstance()?.docusignDb?.templateDao()
        return if (templateDao != null) {
            Single.create { subscriber ->
                templateDao
                    .getTemplatesByDownloadStatus(DownloadStatus.DOWNLOADED)
                    .subscribe({ dbTemplates ->
                        val dsTemplates = mutableListOf<DSTemplate>()
                        // dbTemplates is handled as nullable. A null result gives an empty list
                        // rather than an error.
                        dbTemplates?.forEach { dbTemplate ->
                            dsTemplates.add(
                                TemplateDefinitionDto().getDSTemplateFromDb(dbTemplate)
                            )
                        }
                        subscriber.onSuccess(dsTemplates)
                    }, {
                        DSMLog.e(
                            TAG,
                            "Error in retrieving the downloaded templates - ${it.message}",
                            it
                        )
                        subscriber.onError(it)
                    })
            }
        } else null
    }
}
