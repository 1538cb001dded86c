/*
 * Models an envelope (name, email text, recipients, documents and custom fields) and checks
 * whether it can be created. Instances come from Builder.build, which checks recipient and
 * document ids, numbers the documents and can then run validate. They also come from fromJSON,
 * which works only in debug builds, fills in missing defaults, rewrites document URIs and
 * validates. The third source is copyEnvelope. validate runs five checks in a fixed order and
 * stops at the first DSEnvelopeException, and validateDocuments also writes each document's order
 * as a side effect.
 */
package com.dalvoza.androidsdk.dsmodels

import android.text.TextUtils
import com.dalvoza.BuildConfig
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.SyncStatus
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.util.Date
import java.util.UUID

/**
 * Envelope model. Responsibility:
 * - provide means of validating envelope data
 * - track recipients
 * - track documents
 * - offer serialization/deserialization options
 *
 */
class DSEnvelope private constructor(
    envelopeName: String?,
    emailBlurb: String?,
    emailSubject: String?,
    recipients: List<DSEnvelopeRecipient>?,
    documents: List<DSDocument>?,
    customFields: DSCustomFields?
) {
    // ---------------------------------------------------------------------------------------------
    // | Public fields
    // ---------------------------------------------------------------------------------------------
    var envelopeId: String = UUID.randomUUID().toString()
    var envelopeName: String? = envelopeName
    var documentsUri: String? = null
    var documentsCombinedUri: String? = null
    var emailBlurb: String? = emailBlurb
    var emailSubject: String? = emailSubject
    var transactionId: String? = null
    var senderUserId: String? = null
    var senderName: String? = null
    var senderEmail: String? = null
    var sentDateTime: Date? = null
    var brandId: String? = null
    var syncStatus: SyncStatus? = null
    /**
     * When true, both validateDocuments and Builder.build accept an envelope with no documents.
     */
    var online: Boolean = false
    var syncRetryCount: Int = 0
    var envelopeIdStamping: Boolean? = null
    var recipients: List<DSEnvelopeRecipient>? = recipients
    var documents: List<DSDocument>? = documents
    var customFields: DSCustomFields? = customFields
    var status: EnvelopeStatus = EnvelopeStatus.CREATED
    /**
     * Set at construction time, so an envelope built later gets a later timestamp.
     */
    var createdDateTime: Date? = DSMDateUtils.todaysDate
    var downloadStatus: DownloadStatus? = DownloadStatus.DEFAULT
    /**
     * Starts false for every new envelope; copyEnvelope carries the source's value over.
     */
    var hasServerAssignedId: Boolean? = false

    /**
     * Every constructor-supplied field is null here, so such an envelope fails
     * validateEnvelopeName until a name is set.
     */
    constructor(envelopeId: String) : this(null, null, null, null, null, null) {
        this.envelopeId = envelopeId
    }

    // ---------------------------------------------------------------------------------------------
    // | (De)serialization
    // ---------------------------------------------------------------------------------------------
    internal fun toJSON(): String {
        // Serializes the whole object graph, recipients and documents included, with the shared
        // Gson from DSMUtils.
        return DSMUtils.getGson().toJson(this)
    }

    @Throws(DSMCoreException::class, DSEnvelopeException::class)
    internal fun copyAllDocumentFiles() {
        // rebuild each document, prefixing its URI with file:// where missing
        val safeDocuments: MutableList<DSDocument> = ArrayList()
        // If documents is null the loop is skipped and documents ends up as an empty list.
        documents?.forEach { doc ->
            var url = doc.uri

            if (!url.startsWith("file://")) url = "file://$url"

            // Only id, name and URI are carried into the rebuilt document, so values such as order
            // are not copied from the old one.
            val safeDoc = DSDocument.Builder()
                .documentId(doc.documentId)
                .name(doc.name)
                .uri(url)
                .build(true)

            safeDocuments.add(safeDoc)
        }
        // The list is replaced with new document objects, so any references to the old ones no
        // longer point into this envelope.
        documents = safeDocuments
    }

    @Throws(DSEnvelopeException::class, DSMCoreException::class, IOException::class)
    fun validate() {
        // The order matters: an envelope with no name and no documents reports the name error,
        // because each check throws on its first failure.
        validateEnvelopeName()
        validateDocuments()
        validateRecipients()
        validateTabs()
        validateCustomFields()
    }

    @Throws(DSEnvelopeException::class)
    internal fun validateEnvelopeName() {
        // Only null or a zero-length name fails here; a name of spaces passes because isEmpty does
        // not trim.
        if ((envelopeName == null || envelopeName?.isEmpty() == true))
            throw DSEnvelopeException("19", "A valid envelopeName is required and it cannot be null or blank.")

        if (envelopeName != null)
            // A name of 950 characters passes and one of 951 throws.
            if(envelopeName!!.length > 950)
                throw  DSEnvelopeException("19", "Envelope name must be less than 950 characters in length.")
    }

    @Throws(DSEnvelopeException::class, DSMCoreException::class, IOException::class)
    internal fun validateDocuments() {
        // documents are only optional for online envelopes
        if (documents.isNullOrEmpty() && !online)
            throw DSEnvelopeException("19", "At least one document is required to create an envelope.")

        // Verify that all document ids are unique
        documents?.let {
            // distinctBy keeps one document per id, so ids [a, b, a] give 2 distinct against a
            // size of 3, and this throws.
            if (it.distinctBy { document -> document.documentId }.count() != it.size)
                throw DSEnvelopeException("19", "Duplicate document Ids are not allowed.")

            // assign document order and check that every file is a valid PDF
            val validPdf = it.mapIndexed{ index, document ->
                document.order = index + 1

                // mapIndexed visits every document before all() runs, so every document gets a
                // 1-based order (1, 2, 3…) even when an earlier one fails the PDF check.
                return@mapIndexed document.isValidPDF()
            }.all { it }

            if (!validPdf)
                throw DSEnvelopeException("19", "File is not a valid, parseable, password-free PDF")
        }

    }

    @Throws(DSEnvelopeException::class)
    fun validateRecipients() {

        recipients?.let {
            // Recipient ids must be unique across the whole envelope, not just within one routing
            // order.
            if (it.distinctBy { recipient -> recipient.recipientId }.count() != it.size)
                throw DSEnvelopeException("19", "Duplicate recipient Ids are not allowed.")

            for (recipient in it) {
                // Only these three types are accepted; any other type throws with the type named
                // in the message.
                when (recipient.type) {
                    DSRecipientType.SIGNER, DSRecipientType.IN_PERSON_SIGNER, DSRecipientType.CARBON_COPY -> {}
                    else -> throw DSEnvelopeException("19", "${recipient.type} is unsupported")
                }
            }
        }

        /**
         * Check for duplicate recipients in the same routing order
         * Recipient name, email pairs must be unique within the same routing order
         */
        fun checkForDuplicateRecipients(recipients: List<DSEnvelopeRecipient>){
            // In-person signers are identified by name plus host email, and all other recipients
            // by name plus email.
            val inPersonSigners = recipients.filter { it.type == DSRecipientType.IN_PERSON_SIGNER }
            // minus removes every element equal to an in-person signer, leaving signers and carbon
            // copies in the remote group.
            val remoteSigners = recipients.minus(inPersonSigners)

            val uniqueRemoteSigners = remoteSigners.distinctBy { Pair(it.signerName, it.email) }

            val uniqueInPersonSigners = inPersonSigners.distinctBy { Pair(it.signerName, it.hostEmail) }

            if (uniqueRemoteSigners.size != remoteSigners.size || uniqueInPersonSigners.size != inPersonSigners.size)
                throw DSEnvelopeException("19", "Duplicate recipients are not allowed in same routing order.")
        }

        /**
         * Ensure that we have at least one recipient
         */
        if (recipients.isNullOrEmpty())
            // The id and type checks above run before this one; a null list skips them and is
            // rejected here.
            throw DSEnvelopeException("19", "At least one recipient is required to create an envelope.")

        // Recipients are grouped by routing order, so the same name/email pair is allowed in
        // routing orders 1 and 2 but not twice in order 1.
        val groupedByRoutingOrder = recipients?.groupBy { it.routingOrder }
        val allRecipientsGroups = groupedByRoutingOrder?.values

        // Check for duplicate recipients in the same routing order
        allRecipientsGroups?.forEach { checkForDuplicateRecipients(it) }

    }

    @Throws(DSEnvelopeException::class)
    internal fun validateTabs() {
        // Helper function to validate tabs
        fun tabValidator(tabs: List<DSTab>?) {
            // Each recipient that is not a carbon copy needs at least one tab.
            if (tabs.isNullOrEmpty())
                throw DSEnvelopeException("19", "At least one Tab is needed for each non carbon copy recipient.")

                // The map is created per call, so anchor strings only have to be unique within one
                // recipient's tabs.
                val anchors:MutableMap<String, DSTab> = HashMap()
                for (tab in tabs) {
                    // Trimming makes " Sign " and "Sign" duplicates, and an anchor made only of
                    // spaces becomes empty and throws.
                    val anchorString = tab.anchorString?.trim()
                    if (anchorString != null) {
                        if (anchorString.isEmpty())
                            throw DSEnvelopeException("19", "Anchor String cannot be empty")

                        if (anchors.containsKey(anchorString))
                            throw DSEnvelopeException("19", "Duplicate Anchor Strings found")

                        anchors[anchorString] = tab
                    }

                    if (!tab.type.isSupported())
                        throw DSEnvelopeException("19", "Unsupported tabs found on recipient.")

                    /**
                     * Validate email address format
                     */
                    if (tab.type == DSTabType.EMAIL_ADDRESS && !TextUtils.isEmpty(tab.value) && !DSMUtils.isEmailValid(tab.value))
                        // Empty email values are skipped, so only a non-empty value must pass
                        // DSMUtils.isEmailValid.
                        throw DSEnvelopeException("19","Invalid email address. Sample format account@company.com<")
                }
        }

        // Carbon copy recipients must have no tabs; all other recipients need valid tabs
        recipients?.forEach { recipient ->
            when (recipient.type) {
                // carbon copy recipients with tabs are illegal
                DSRecipientType.CARBON_COPY -> {if (!recipient.tabs.isNullOrEmpty())
                    // A carbon copy recipient with a null or empty tab list passes.
                    throw DSEnvelopeException("19", "No Tabs are allowed for recipient of type Carbon Copy.")}
                else -> tabValidator(recipient.tabs)
            }
        }

    }

    // ---------------------------------------------------------------------------------------------
    // | Internal validation functions
    // ---------------------------------------------------------------------------------------------

    @Throws(DSEnvelopeException::class)
    internal fun validateCustomFields() {
        // The early return happens only when both lists exist and are empty; a null customFields
        // falls through, but every later ?. chain then does nothing.
        if (customFields?.textCustomFields?.isEmpty() == true &&
            customFields?.listCustomFields?.isEmpty() == true) return

        customFields?.textCustomFields?.let {
            if (it.any { f -> f.name.isNullOrEmpty() }) throw DSEnvelopeException("19", "Invalid Text CustomField.")
        }
        customFields?.listCustomFields?.let {
            // A list field needs a name, and a non-empty value must be one of listItems; if
            // listItems is null, contains yields null, which is not false, so the field passes.
            if (it.any { f -> f.name.isNullOrEmpty() || (!f.value.isNullOrEmpty() && f.listItems?.contains(f.value) == false) }) throw DSEnvelopeException("19", "Invalid List CustomField")
        }

        customFields?.textCustomFields?.forEach{
            // A name of 49 characters passes and 50 throws; values may be up to 100 characters.
            if (it.name.length > 49) throw DSEnvelopeException("19", "CustomField's name must not exceed 49 characters in length.")
            if (it.value.length > 100) throw DSEnvelopeException("19", " CustomField's value must not exceed 100 characters in length.")
        }

    }

    // ---------------------------------------------------------------------------------------------
    // | Builder
    // ---------------------------------------------------------------------------------------------
    class Builder {
        private var envelopeName: String? = null
        private var emailBlurb: String? = null
        private var emailSubject: String? = null
        /**
         * These lists are handed to the envelope itself in build, so the envelope and the builder
         * share them.
         */
        private val recipients: MutableList<DSEnvelopeRecipient> = ArrayList()
        private val documents: MutableList<DSDocument> = ArrayList()
        private var customFields: DSCustomFields? = null
        private var brandId: String? = null
        private var envelopeIdStamping: Boolean? = null
        /**
         * online and validate are public properties that must be set before build is called.
         */
        var online: Boolean = false
        /**
         * When false, build skips validate(), but its own recipient and document checks still run.
         */
        var validate = true

        @Throws(DSEnvelopeException::class)
        fun envelopeName(envelopeName: String): Builder {
            // Only the length is checked here, so an empty name is accepted by the builder and
            // rejected later by validateEnvelopeName.
            if(envelopeName.length > 950)
                throw  DSEnvelopeException("19", "Envelope name must be less than 950 characters in length.")
            this.envelopeName = envelopeName
            return this
        }

        @Throws(DSEnvelopeException::class)
        fun emailBlurb(emailBlurb: String): Builder {
            // A blurb of 10000 characters passes and 10001 throws.
            if(emailBlurb.length > 10000)
                throw  DSEnvelopeException("19", "Email blurb must be less than 10000 characters in length.")
            this.emailBlurb = emailBlurb
            return this
        }

        @Throws(DSEnvelopeException::class)
        fun emailSubject(emailSubject: String):Builder {
            // A subject of 1000 characters passes and 1001 throws.
            if(emailSubject.length > 1000)
                throw  DSEnvelopeException("19", "Email subject must be less than 1000 characters in length.")
            this.emailSubject = emailSubject
            return this
        }

        /**
         * Add recipients to the envelope
         */
        @Throws(DSEnvelopeException::class)
        fun recipient(recipient: DSEnvelopeRecipient): Builder {
            // Wraps the single recipient in a list so both overloads share one path.
            return recipients(listOf(recipient))
        }

        @Throws(DSEnvelopeException::class)
        fun recipients(recipients: List<DSEnvelopeRecipient>): Builder {
            // Appends without checking; duplicate ids are caught in build.
            this.recipients.addAll(recipients)
            return this
        }

        /**
         * Add documents to the envelope
         */
        @Throws(DSEnvelopeException::class)
        fun document(document: DSDocument): Builder{
            return documents(listOf(document))
        }
        @Throws(DSEnvelopeException::class)
        fun documents(documents: List<DSDocument>): Builder {
            // Appends without checking; duplicate document ids are caught in build.
            this.documents.addAll(documents)
            return this
        }

        /**
         * Optional custom fields
         */
        @Throws(DSEnvelopeException::class)
        fun textCustomField(textCustomField: DSTextCustomField):Builder{
            // The holder is created lazily with two empty mutable lists, so the text and list
            // adders fill the same instance.
            if (customFields == null)
                customFields = DSCustomFields(mutableListOf(), mutableListOf())

            customFields?.textCustomFields?.add(textCustomField)
            return this
        }

        @Throws(DSEnvelopeException::class)
        fun textCustomFields(textCustomFields: List<DSTextCustomField>):Builder{
            if (customFields == null)
                customFields = DSCustomFields(mutableListOf(), mutableListOf())

            customFields?.textCustomFields?.addAll(textCustomFields)
            return this
        }

        @Throws(DSEnvelopeException::class)
        fun listCustomField(listCustomField: DSListCustomField):Builder{
            if (customFields == null)
                customFields = DSCustomFields(mutableListOf(), mutableListOf())

            customFields?.listCustomFields?.add(listCustomField)
            return this
        }

        @Throws(DSEnvelopeException::class)
        fun listCustomFields(listCustomFields: List<DSListCustomField>):Builder{
            if (customFields == null)
                customFields = DSCustomFields(mutableListOf(), mutableListOf())

            customFields?.listCustomFields?.addAll(listCustomFields)
            return this
        }

        fun brandId(brandId: String): Builder {
            this.brandId = brandId
            return this
        }

        fun envelopeIdStamping(enabled: Boolean): Builder {
            this.envelopeIdStamping = enabled
            return this
        }

        @Throws(DSEnvelopeException::class, DSMCoreException::class, IOException::class)
        fun build(): DSEnvelope{

            // These checks run even when validate is false.
            if (recipients.isEmpty())
                throw DSEnvelopeException("19", "At least one recipient is required to create an envelope.")

            // A nullable set means two recipients with null ids count as a duplicate.
            val usedIds = HashSet<String?>()

            // Verify that all recipient ids are unique
            recipients.forEach {
                if (usedIds.contains(it.recipientId))
                    throw DSEnvelopeException("19", "Duplicate recipients are not allowed in same routing order.")
                usedIds.add(it.recipientId)
            }

            if (documents.isEmpty() && !online)
                throw DSEnvelopeException("19", "At least one document is required to create an envelope.")

            // Orders start at 1 and follow insertion order, matching the numbering in
            // validateDocuments.
            var order = 1
            val docuIds = HashSet<String?>()

            // Verify that all document ids are unique and assign orders
            documents.forEach {
                if (docuIds.contains(it.documentId))
                    throw DSEnvelopeException("19", "Duplicate document Ids are not allowed.")
                docuIds.add(it.documentId)
                // This writes order onto the caller's DSDocument objects, which are not copies.
                it.order = order++
            }

            // The builder's own lists are passed in, so adding to the builder after build also
            // changes this envelope's lists.
            val envelope = DSEnvelope(envelopeName, emailBlurb, emailSubject, recipients, documents, customFields)
            envelope.online = online
            envelope.brandId = brandId
            envelope.envelopeIdStamping = envelopeIdStamping
            if (validate)
                // validate repeats the id checks and then adds the name, PDF, type, tab and
                // custom-field rules.
                envelope.validate()
            return envelope
        }
    }

    companion object {
        const val TAG = "DSEnvelope"
        const val ONE_KB = 1024.0

        @Throws(DSEnvelopeException::class, JsonSyntaxException::class, DSMCoreException::class, IOException::class)
        fun fromJSON(json: String): DSEnvelope {
            // In a release build this path always logs and throws, so fromJSON never parses there.
            if (!BuildConfig.DEBUG) {
                val message = "Attempted to use DSEnvelope.fromJSON in a release build."
                DSMLog.e(TAG, message)
                throw DSEnvelopeException("19", message)
            }

            try {
                // Gson can create the object without running its constructor, so fields missing
                // from the JSON may be null even where declared non-null; the next three lines
                // restore the initializer defaults.
                val envelope = Gson().fromJson(json, DSEnvelope::class.java)

                if (envelope.envelopeId.isNullOrEmpty()) envelope.envelopeId = UUID.randomUUID().toString()
                if (envelope.createdDateTime == null) envelope.createdDateTime = DSMDateUtils.todaysDate
                if (envelope.downloadStatus == null) envelope.downloadStatus = DownloadStatus.DEFAULT

                envelope.copyAllDocumentFiles()
                envelope.validate()
                return envelope
            } catch (e: JsonSyntaxException) {
                DSMLog.e(TAG, "Unable to parse incoming JSON into an Envelope object", e)
                throw e
            } catch (e: DSEnvelopeException) {
                val message = e.localizedMessage
                DSMLog.e(TAG, message, e)
                throw e
            }
        }

        /**
         * The copy gets a fresh random envelopeId, CREATED status and a new creation date from the
         * field initializers, and it shares the source's recipients and customFields lists by
         * reference.
         */
        fun copyEnvelope(envelope: DSEnvelope): DSEnvelope {

            val clonedEnvelope = DSEnvelope(
                envelope.envelopeName,
                envelope.emailBlurb,
                envelope.emailSubject,
                envelope.recipients,
                null,
                envelope.customFields
            )
            // The server-id flag is copied; online, brandId, status and sync fields are not.
            clonedEnvelope.hasServerAssignedId = envelope.hasServerAssignedId
            // Documents are rebuilt with id, name, pages, order and size kept, and the URI
            // replaced by an empty string.
            clonedEnvelope.documents = envelope.documents?.map { it ->
                DSDocument(
                    it.documentId,
                    it.name,
                    "",
                    it.pages,
                    it.order,
                    it.size
                )
            }

            return clonedEnvelope
        }
    }
}
