/*
 * Converts template data from the eSign API model and from local database rows into the SDK's DS
 * model objects, and decides whether an API template can be cached. getDSTemplateDefinitionFromApi
 * drives the API path: it converts recipients (which converts and checks each signer's tabs),
 * custom fields and documents, then runs recipient eligibility rules. Every failed check clears
 * the shared cacheable flag and adds a message to one of two instance sets, which getErrorDetails
 * joins into the text stored on the result. This state lives on the instance and the shown code
 * only ever adds to the sets or clears the flag, so a second API conversion on the same instance
 * starts from the first one's state. The Db methods are separate one-row mappers that never touch
 * this state.
 */
package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.domain.db.models.DbTemplate
import com.dalvoza.androidsdk.domain.db.models.DbTemplateCustomFields
import com.dalvoza.androidsdk.domain.db.models.DbTemplateDocument
import com.dalvoza.androidsdk.domain.db.models.DbTemplateRecipient
import com.dalvoza.androidsdk.domain.db.models.DbTemplateTab
import com.dalvoza.androidsdk.domain.db.models.DbTemplateTabListItem
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSCacheable
import com.dalvoza.androidsdk.dsmodels.DSCustomFields
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSListCustomField
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSStampType
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabListItem
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.dsmodels.DSTemplateRecipient
import com.dalvoza.androidsdk.dsmodels.DSTextCustomField
import com.dalvoza.androidsdk.util.Display
import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.Approve
import com.dalvoza.esign.model.CustomFields
import com.dalvoza.esign.model.Decline
import com.dalvoza.esign.model.Document
import com.dalvoza.esign.model.Email
import com.dalvoza.esign.model.EnvelopeId
import com.dalvoza.esign.model.EnvelopeTemplate
import com.dalvoza.esign.model.FormulaTab
import com.dalvoza.esign.model.ListCustomField
import com.dalvoza.esign.model.Notarize
import com.dalvoza.esign.model.Note
import com.dalvoza.esign.model.Recipients
import com.dalvoza.esign.model.Tabs
import com.dalvoza.esign.model.TextCustomField

class TemplateDefinitionDto : BaseEnvelopeDto() {
    /**
     * Shared eligibility flag: every failed check in the API path sets isCacheable to false and
     * nothing shown sets it back to true. This same object is handed to the returned
     * DSTemplateDefinition.
     */
    private val cacheable: DSCacheable = DSCacheable()
    /**
     * Plain-text eligibility messages. Because it is a set, a message raised by several
     * recipients, such as "No tabs.", is stored once, and mutableSetOf keeps insertion order, so
     * the joined message lists errors in the order they were first found.
     */
    private val eligibilityErrorSet: MutableSet<String> = mutableSetOf()
    /**
     * Tab types found on non-completed signers that the SDK cannot handle. getErrorDetails lists
     * them after the eligibility messages, behind ERROR_TEMPLATE_UNSUPPORTED_TABS_PREFIX.
     */
    private val unsupportedTabsErrorSet: MutableSet<DSTabType> = mutableSetOf()

    /**
     * The order matters: recipient conversion runs first and may already clear the flag, custom
     * fields add no errors, and the per-recipient rules below run only when documents exist and
     * none is supplemental. getErrorDetails is called last so the message includes every error
     * found along the way.
     */
    fun getDSTemplateDefinitionFromApi(template: EnvelopeTemplate): DSTemplateDefinition {
        // Besides converting, this records excluded-document, missing-tab, unsupported-tab and
        // stamp errors. An empty list comes back when template.recipients is null or holds no
        // signers, carbon copies or in-person signers.
        val recipients = getDSRecipientsFromApi(template.recipients)
        if (recipients.isEmpty()) {
            cacheable.isCacheable = false
            eligibilityErrorSet.add(ERROR_TEMPLATE_NO_RECIPIENTS)
        }

        val customFields = getDSCustomFieldsFromApi(template.customFields)
        val documents = getDSDocumentsFromApi(template.documents)
        // getDSDocumentsFromApi returns null for both a null and an empty document list, so this
        // one test covers both cases.
        if (documents.isNullOrEmpty()) {
            cacheable.isCacheable = false
            eligibilityErrorSet.add(ERROR_TEMPLATE_NO_DOCUMENTS)
        } else if (EnvelopeUtils.hasSupplementalDoc(documents)) {
            // Can't have Supplemental docs eligibility check
            cacheable.isCacheable = false
            // Returning from here skips the per-recipient rules below entirely.
            eligibilityErrorSet.add("Cannot Sign an envelope with Supplemental docs")
        } else {
            // Incoming envelope should have a valid recipient(s)
            for (recipient in recipients) {
                // Can't have standard based signing
                if (RecipientUtils.isSBSSigner(recipient)) {
                    // Each rule that fails adds one message and breaks out of the recipient loop,
                    // so at most one per-recipient rule message is added per call and later
                    // recipients are not checked.
                    cacheable.isCacheable = false
                    eligibilityErrorSet.add("Standards-Based Signatures not supported")
                    break
                }
                // Can't have notary
                if (recipient.ipsType == IpsType.NOTARY) {
                    cacheable.isCacheable = false
                    eligibilityErrorSet.add("Notary not supported")
                    break
                }
                // In-person signer must have a role name
                if (recipient.type == DSRecipientType.IN_PERSON_SIGNER) {
                    // In-person signers are the only type that must have a role name no matter
                    // what other fields are filled in.
                    if (recipient.roleName.isNullOrEmpty()) {
                        cacheable.isCacheable = false
                        eligibilityErrorSet.add("In-person recipient missing role name")
                        break
                    }
                } else {
                    // Other recipients may lack a role name only if both name and email are
                    // present. Example: roleName null, signerName "A", email empty fails; roleName
                    // null with both name and email set passes.
                    if (recipient.roleName.isNullOrEmpty()) {
                        if (recipient.signerName.isNullOrEmpty()
                            || recipient.email.isNullOrEmpty()
                        ) {
                            cacheable.isCacheable = false
                            eligibilityErrorSet.add("All recipients must have role names")
                            break
                        }
                    }
                }
                // Can't have Signing Groups
                if (!recipient.signingGroupId.isNullOrEmpty()
                    || !recipient.signingGroupName.isNullOrEmpty()
                ) {
                    // A recipient is rejected if either the signing group id or the signing group
                    // name is non-empty.
                    cacheable.isCacheable = false
                    eligibilityErrorSet.add("Signing groups not supported")
                    break
                }
                // Multiple Recipients should not have same role name
                for (innerRecipient in recipients) {
                    // Skips comparing a recipient with itself. The test uses ==, so it depends on
                    // how DSTemplateRecipient defines equality.
                    if (recipient == innerRecipient) {
                        continue
                    }
                    // Recipients without a role name never take part in this comparison. The
                    // role-name match is case-sensitive, so "Buyer" and "buyer" count as different
                    // roles.
                    if (recipient.roleName != null && recipient.roleName.equals(innerRecipient.roleName)) {
                        // Example: two recipients both with role "Buyer" but signer names "A" and
                        // "B" conflict. The same role is accepted only when name and email both
                        // match.
                        if (!recipient.signerName.equals(innerRecipient.signerName)
                            || !recipient.email.equals(innerRecipient.email)
                        ) {
                            // Same role name but different signer name or email
                            cacheable.isCacheable = false
                            eligibilityErrorSet.add("Conflicting recipients with same role name")
                            // This break leaves only the inner loop; the flag check after the
                            // inner loop then stops the outer loop.
                            break
                        } else {
                            // When name and email match, sharing a role is still rejected if
                            // exactly one of the two recipients is an in-person signer.
                            if (recipient.type == DSRecipientType.IN_PERSON_SIGNER
                                || innerRecipient.type == DSRecipientType.IN_PERSON_SIGNER
                            ) {
                                // One of the recipient is in-person signer
                                if (recipient.type != innerRecipient.type) {
                                    // Only one of the recipient is in-person signer
                                    cacheable.isCacheable = false
                                    eligibilityErrorSet.add("Conflicting recipients with same role name")
                                    break
                                } else {
                                    if (!recipient.signerName.equals(innerRecipient.signerName)) {
                                        // Both the recipients are in-person signer but different
                                        // signer name
                                        cacheable.isCacheable = false
                                        eligibilityErrorSet.add("Conflicting recipients with same role name")
                                        break
                                    }
                                }
                            }
                            // else both recipients are not in-person signers
                        }
                    }
                }
                // Stops the outer loop after an inner-loop conflict. The flag may already be false
                // from recipient conversion (no tabs, excluded documents, unsupported tabs), and
                // in that case the loop also stops after the first recipient's checks.
                if (!cacheable.isCacheable) {
                    break
                }
            }
        }

        // Keeps the flag's current value and attaches the joined message. The message is an empty
        // string, not null, when no errors were recorded.
        cacheable.setCacheable(cacheable.isCacheable, errorDetails = getErrorDetails())

        // Arguments are positional, so their order must match DSTemplateDefinition's constructor.
        // The string envelopeIdStamping goes through String.toBoolean, which gives true only for
        // "true" in any letter case; a null stays null.
        return DSTemplateDefinition(
            template.templateId,
            template.name,
            template.description,
            template.emailSubject,
            template.emailBlurb,
            template.pageCount?.toInt(),
            DSMDateUtils.getDate(template.lastModified),
            template.uri,
            template.envelopeId,
            recipients,
            customFields,
            documents,
            cacheable,
            template.brandId,
            template.envelopeIdStamping?.toBoolean()
        )
    }

    /**
     * Builds the result in a fixed order: signers, then carbon copies, then in-person signers, so
     * the list order follows that grouping rather than routing order. A null input yields an empty
     * list. Each group records its own errors on the shared state while converting.
     */
    private fun getDSRecipientsFromApi(recipients: Recipients?): List<DSTemplateRecipient> {
        val templateRecipients = ArrayList<DSTemplateRecipient>()
        recipients?.let {
            var recipientId: String
            var recipientName: String?
            var recipientEmail: String?
            var recipientRoleName: String?
            var hostName: String? = null
            var hostEmail: String? = null

            it.signers?.let { signers ->
                for (signer in signers) {
                    // A recipient with excluded documents is still converted and added; the error
                    // only affects cacheability.
                    if (!signer.excludedDocuments.isNullOrEmpty()) {
                        cacheable.isCacheable = false
                        eligibilityErrorSet.add(ERROR_TEMPLATE_EXCLUDED_DOCUMENTS)
                    }
                    // Tab conversion also runs the unsupported-tab check, which is skipped when
                    // the signer's status equals the completed status.
                    val dsTabs = getDSTabsFromApi(signer.tabs, signer.status)
                    // The result is null when the signer has no tabs object, and empty when none
                    // of the supported tab types are present. In both cases "No tabs." is
                    // recorded.
                    if (dsTabs.isNullOrEmpty()) {
                        cacheable.isCacheable = false
                        eligibilityErrorSet.add(ERROR_TEMPLATE_NO_TABS)
                    }
                    // A missing status stays null instead of being mapped to a default.
                    val status = signer.status?.let { status -> RecipientStatus.getRecipientStatus(status) }
                    recipientId = signer.recipientId
                    recipientName = signer.name
                    recipientEmail = signer.email
                    recipientRoleName = signer.roleName
                    val templateRecipient = DSTemplateRecipient(
                        recipientId,
                        recipientEmail,
                        recipientName,
                        hostName,
                        hostEmail,
                        recipientRoleName,
                        DSRecipientType.SIGNER,
                        signer.routingOrder?.toInt(),
                        status,
                        dsTabs
                    )
                    // Uses let rather than ?.let, so the block always runs. A null
                    // emailNotification sets all three email fields to null.
                    signer.emailNotification.let { email ->
                        templateRecipient.emailSubject = email?.emailSubject
                        templateRecipient.emailBody = email?.emailBody
                        templateRecipient.emailSupportedLanguage = email?.supportedLanguage
                    }
                    // Signature providers are set here and for in-person signers, but not for
                    // carbon copies.
                    templateRecipient.recipientSignatureProviders =
                        RecipientUtils.getSignatureProviders(signer.recipientSignatureProviders)
                    templateRecipient.signingGroupId = signer.signingGroupId
                    templateRecipient.signingGroupName = signer.signingGroupName
                    templateRecipients.add(templateRecipient)
                }
            }

            // Carbon copies have no tabs passed in, so they never trigger the missing-tab or
            // unsupported-tab checks.
            it.carbonCopies?.let { carbonCopies ->
                for (copy in carbonCopies) {
                    if (!copy.excludedDocuments.isNullOrEmpty()) {
                        cacheable.isCacheable = false
                        eligibilityErrorSet.add(ERROR_TEMPLATE_EXCLUDED_DOCUMENTS)
                    }
                    val status =
                        copy.status?.let { status -> RecipientStatus.getRecipientStatus(status) }
                    recipientId = copy.recipientId
                    recipientName = copy.name
                    recipientEmail = copy.email
                    recipientRoleName = copy.roleName
                    // Tabs are passed as null here, which is what sets carbon copies apart from
                    // the two signer groups.
                    val templateRecipient = DSTemplateRecipient(
                        recipientId,
                        recipientEmail,
                        recipientName,
                        hostName,
                        hostEmail,
                        recipientRoleName,
                        DSRecipientType.CARBON_COPY,
                        copy.routingOrder?.toInt(),
                        status,
                        null
                    )
                    copy.emailNotification.let { email ->
                        templateRecipient.emailSubject = email?.emailSubject
                        templateRecipient.emailBody = email?.emailBody
                        templateRecipient.emailSupportedLanguage = email?.supportedLanguage
                    }
                    templateRecipient.signingGroupId = copy.signingGroupId
                    templateRecipient.signingGroupName = copy.signingGroupName
                    templateRecipients.add(templateRecipient)
                }
            }

            // In-person signers take their name and email from signerName and signerEmail rather
            // than name and email, and they also carry host details.
            it.inPersonSigners?.let { inPersonSigners ->
                for (signer in inPersonSigners) {
                    // Reassigned on each iteration, so every in-person recipient gets its own host
                    // values, including null when the host fields are absent.
                    hostName = signer.hostName
                    hostEmail = signer.hostEmail
                    if (!signer.excludedDocuments.isNullOrEmpty()) {
                        cacheable.isCacheable = false
                        eligibilityErrorSet.add(ERROR_TEMPLATE_EXCLUDED_DOCUMENTS)
                    }
                    val dsTabs = getDSTabsFromApi(signer.tabs, signer.status)
                    if (dsTabs.isNullOrEmpty()) {
                        cacheable.isCacheable = false
                        eligibilityErrorSet.add(ERROR_TEMPLATE_NO_TABS)
                    }
                    val status = signer.status?.let { status -> RecipientStatus.getRecipientStatus(status) }
                    recipientId = signer.recipientId
                    recipientName = signer.signerName
                    recipientEmail = signer.signerEmail
                    recipientRoleName = signer.roleName
                    val templateRecipient = DSTemplateRecipient(
                        recipientId,
                        recipientEmail,
                        recipientName,
                        hostName,
                        hostEmail,
                        recipientRoleName,
                        DSRecipientType.IN_PERSON_SIGNER,
                        signer.routingOrder?.toInt(),
                        status,
                        dsTabs
                    )
                    signer.emailNotification.let { email ->
                        templateRecipient.emailSubject = email?.emailSubject
                        templateRecipient.emailBody = email?.emailBody
                        templateRecipient.emailSupportedLanguage = email?.supportedLanguage
                    }
                    templateRecipient.recipientSignatureProviders =
                        RecipientUtils.getSignatureProviders(signer.recipientSignatureProviders)
                    // Stored so that the eligibility loop can reject recipients whose type maps to
                    // IpsType.NOTARY.
                    templateRecipient.ipsType =
                        IpsType.getIpsType(signer.inPersonSigningType)
                    templateRecipient.signingGroupId = signer.signingGroupId
                    templateRecipient.signingGroupName = signer.signingGroupName
                    templateRecipients.add(templateRecipient)
                }
            }
        }
        return templateRecipients
    }

    /**
     * Returns null only when the input is null; otherwise it always returns a DSCustomFields whose
     * two lists may be empty. For both kinds of field, a missing required value defaults to true
     * and a missing show value defaults to false.
     */
    fun getDSCustomFieldsFromApi(customFields: CustomFields?): DSCustomFields? {
        customFields?.let {
            val apiListCustomFields: MutableList<ListCustomField>? = it.listCustomFields
            val dsListCustomFields = ArrayList<DSListCustomField>()
            val dsTextCustomFields = ArrayList<DSTextCustomField>()

            if (!apiListCustomFields.isNullOrEmpty()) {
                for (item in apiListCustomFields) {
                    // A null or empty item list is passed on as null rather than as an empty list.
                    var listItems: ArrayList<String>? = null
                    if (!item.listItems.isNullOrEmpty()) {
                        listItems = item.listItems as ArrayList<String>
                    }
                    val dsListCustomField = DSListCustomField(
                        item.fieldId.toLong(),
                        item.name,
                        item.value,
                        listItems,
                        item.required?.toBoolean() ?: true,
                        item.show?.toBoolean() ?: false
                    )
                    dsListCustomFields.add(dsListCustomField)
                }
            }

            val apiTextCustomFields: MutableList<TextCustomField>? = it.textCustomFields
            if (!apiTextCustomFields.isNullOrEmpty()) {
                for (item in apiTextCustomFields) {
                    val textCustomFields = DSTextCustomField(
                        item.fieldId.toLong(),
                        item.name,
                        item.value,
                        item.required?.toBoolean() ?: true,
                        item.show?.toBoolean() ?: false
                    )
                    dsTextCustomFields.add(textCustomFields)
                }
            }

            return DSCustomFields(
                dsListCustomFields,
                dsTextCustomFields
            )
        }

        return null
    }

    /**
     * Returns null for a null or empty input, which the caller treats as "No Documents." Otherwise
     * it keeps one document per input entry, in input order.
     */
    private fun getDSDocumentsFromApi(docs: List<Document>?): MutableList<DSDocument>? {
        if (!docs.isNullOrEmpty()) {
            val documents = ArrayList<DSDocument>()
            for (doc in docs) {
                val builder = DSDocument.Builder()
                    .documentId(doc.documentId)
                    .name(doc.name)
                    .apply {
                        uri = doc.uri
                    }
                // The false argument is copyFile, as named in the database mapper.
                val document = builder.build(false)
                // A missing page count defaults to 1. The order has no default, so a missing one
                // stays null.
                document.pages = doc.pages?.toInt() ?: 1
                document.order = doc.order?.toInt()
                // The display string is mapped through Display.getDisplay; no size is set on this
                // path, unlike the Db mapper.
                document.display = Display.getDisplay(doc.display)
                documents.add(document)
            }
            return documents
        }
        return null
    }

    /**
     * A null Tabs object returns null without running the unsupported-tab check. Otherwise the
     * check runs first, then the supported tabs are collected; the result can be an empty list.
     */
    private fun getDSTabsFromApi(envelopeRecipientTabs: Tabs?, signerStatus: String?): MutableList<DSTab>? {
        envelopeRecipientTabs?.run {
            checkForUnsupportedTabs(this, signerStatus)
            return getSupportedDSTabs(this)
        }
        return null
    }

    /**
     * Builds the text by appending each eligibility message and a trailing space, then any
     * unsupported tab types. Example: messages {"No tabs."} and types with descriptions E and Z
     * give "No tabs. Template Caching is not supported for E, Z tabs.". With no tab types, "No
     * tabs. " loses its trailing space, and with both sets empty the result is "".
     */
    private fun getErrorDetails(): String? {
        val errorDetails = eligibilityErrorSet.fold(StringBuilder("")) { sb, error ->
            sb.append("$error ")
        }

        if (unsupportedTabsErrorSet.isNotEmpty()) {
            errorDetails.append(ERROR_TEMPLATE_UNSUPPORTED_TABS_PREFIX)
            unsupportedTabsErrorSet.forEach { tabSet ->
                errorDetails.append("${tabSet.description}, ")
            }
            // The prefix has just been appended, so the length is always above 2 here and the last
            // ", " is trimmed.
            if (errorDetails.length > 2) {
                // Removing the last comma and space (", ")
                errorDetails.setLength(errorDetails.length - 2)
            }
            errorDetails.append(" tabs.")
        } else if (errorDetails.isNotEmpty()) {
            // Removing the last space
            errorDetails.setLength(errorDetails.length - 1)
        }
        return errorDetails.toString()
    }

    /**
     * Joins the lists returned by fourteen helper calls in a fixed order, so the result lists all
     * signature tabs first and tab-group tabs last, regardless of page position. The isNotEmpty
     * guards only skip empty additions and do not change the result.
     */
    private fun getSupportedDSTabs(envelopeRecipientTabs: Tabs): MutableList<DSTab> {
        val dsTabs = mutableListOf<DSTab>()

        val signatureTabs = getSignatureTabs(envelopeRecipientTabs)
        if (signatureTabs.isNotEmpty()) {
            dsTabs.addAll(signatureTabs)
        }

        val dsTextTabs = getInitialsTabs(envelopeRecipientTabs)
        if (dsTextTabs.isNotEmpty()) {
            dsTabs.addAll(dsTextTabs)
        }

        val infoTabs = getTextTabs(envelopeRecipientTabs)
        if (infoTabs.isNotEmpty()) {
            dsTabs.addAll(infoTabs)
        }

        val fullNameTabs = getFullNameTabs(envelopeRecipientTabs)
        if (fullNameTabs.isNotEmpty()) {
            dsTabs.addAll(fullNameTabs)
        }

        val titleTabs = getTitleTabs(envelopeRecipientTabs)
        if (titleTabs.isNotEmpty()) {
            dsTabs.addAll(titleTabs)
        }

        val dateSignedTabs = getDateSignedTabs(envelopeRecipientTabs)
        if (dateSignedTabs.isNotEmpty()) {
            dsTabs.addAll(dateSignedTabs)
        }

        val checkboxTabs = getCheckboxTabs(envelopeRecipientTabs)
        if (checkboxTabs.isNotEmpty()) {
            dsTabs.addAll(checkboxTabs)
        }

        val listTabs = getListTabs(envelopeRecipientTabs)
        if (listTabs.isNotEmpty()) {
            dsTabs.addAll(listTabs)
        }

        val firstNameTabs = getFirstNameTabs(envelopeRecipientTabs)
        if (firstNameTabs.isNotEmpty()) {
            dsTabs.addAll(firstNameTabs)
        }

        val lastNameTabs = getLastNameTabs(envelopeRecipientTabs)
        if (lastNameTabs.isNotEmpty()) {
            dsTabs.addAll(lastNameTabs)
        }

        val emailAddressTabs = getEmailAddressTabs(envelopeRecipientTabs)
        if (emailAddressTabs.isNotEmpty()) {
            dsTabs.addAll(emailAddressTabs)
        }

        val companyNameTabs = getCompanyTabs(envelopeRecipientTabs)
        if (companyNameTabs.isNotEmpty()) {
            dsTabs.addAll(companyNameTabs)
        }

        val radioButtonTabs = getRadioTabs(envelopeRecipientTabs)
        if (radioButtonTabs.isNotEmpty()) {
            dsTabs.addAll(radioButtonTabs)
        }

        val radioButtonGroupTabs = getTabGroupTabs(envelopeRecipientTabs)
        if (radioButtonGroupTabs.isNotEmpty()) {
            dsTabs.addAll(radioButtonGroupTabs)
        }

        return dsTabs
    }

    /**
     * Recipients whose status equals the completed status are exempt from every check below. Each
     * other tab type found adds its DSTabType to the unsupported set, but stamp tabs add a plain
     * message to the eligibility set instead, so they appear without the unsupported-tabs prefix.
     */
    private fun checkForUnsupportedTabs(envelopeRecipientTabs: Tabs, signerStatus: String?) {
        // The comparison with the completed status string is exact and case-sensitive; a null
        // status always goes through the checks.
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            // Recipient has already completed, returning without checking for unsupported tabs
            return
        }

        // Checking for Email Tab
        val envelopeEmailTabs: MutableList<Email>? = envelopeRecipientTabs.emailTabs
        if (!envelopeEmailTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.EMAIL)
        }

        // Checking for Approve Tab
        val approveTabs: MutableList<Approve>? = envelopeRecipientTabs.approveTabs
        if (!approveTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.APPROVE)
        }

        // Checking for Decline Tab
        val declineTabs: MutableList<Decline>? = envelopeRecipientTabs.declineTabs
        if (!declineTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.DECLINE)
        }

        // Checking for Date Tab
        val envelopeDateTabs: MutableList<com.dalvoza.esign.model.Date>? = envelopeRecipientTabs.dateTabs
        if (!envelopeDateTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.DATE)
        }

        // Checking for Formula Tab
        val formulaTabs: MutableList<FormulaTab>? = envelopeRecipientTabs.formulaTabs
        if (!formulaTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.FORMULA_TAB)
        }

        // Checking for EnvelopeId Tab
        val envelopeIdTabs: MutableList<EnvelopeId>? = envelopeRecipientTabs.envelopeIdTabs
        if (!envelopeIdTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.ENVELOPE_ID)
        }

        // Checking for Note Tab
        val noteTabs: MutableList<Note>? = envelopeRecipientTabs.noteTabs
        if (!noteTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.NOTE)
        }

        // Checking for Notarize Tab
        val notarizeTabs: MutableList<Notarize>? = envelopeRecipientTabs.notarizeTabs
        if (!notarizeTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.NOTARIZE)
        }

        // Checking for Number Tab
        val numberTabs = envelopeRecipientTabs.numberTabs
        if (!numberTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.NUMBER)
        }

        // Checking for Signer Attachment Tab
        val signerAttachmentTabs = envelopeRecipientTabs.signerAttachmentTabs
        if (!signerAttachmentTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.SIGNER_ATTACHMENT)
        }

        // Checking for Ssn Tab
        val ssnTabs = envelopeRecipientTabs.ssnTabs
        if (!ssnTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.SSN)
        }

        // Checking for View Tab
        val viewTabs = envelopeRecipientTabs.viewTabs
        if (!viewTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.VIEW)
        }

        // Checking for Zip Tab
        val zipTabs = envelopeRecipientTabs.zipTabs
        if (!zipTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            unsupportedTabsErrorSet.add(DSTabType.ZIP)
        }

        // Checking for Stamp Tab
        val stampTabs = envelopeRecipientTabs.signHereTabs?.filterTo(mutableListOf()) {
            // Only sign-here tabs whose stampType matches the STAMP description, ignoring case,
            // count; other sign-here tabs pass.
            DSStampType.STAMP.description.equals(it.stampType, ignoreCase = true)
        }
        if (!stampTabs.isNullOrEmpty()) {
            cacheable.isCacheable = false
            eligibilityErrorSet.add(ERROR_TEMPLATE_HAS_STAMP_TAB)
        }
    }

    /**
     * Fills only the template-level fields from the row; recipients, custom fields and documents
     * are not set here. The template gets a fresh DSCacheable rather than the instance's shared
     * one, and envelopeId is set to an empty string instead of being read from the row.
     */
    fun getDSTemplateDefinitionFromDb(dbTemplate: DbTemplate): DSTemplateDefinition {
        val dsTemplateDefn = DSTemplateDefinition(
            templateId = dbTemplate.templateId,
            cacheable = DSCacheable()
        ).apply {
            name = dbTemplate.name
            description = dbTemplate.description
            emailSubject = dbTemplate.emailSubject
            emailBlurb = dbTemplate.emailBlurb
            pageCount = dbTemplate.pageCount
            brandId = dbTemplate.brandId
            lastModified = dbTemplate.lastModifiedDateTime
            uri = dbTemplate.uri
            envelopeId = ""
            envelopeIdStamping = dbTemplate.envelopeIdStamping
        }
        return dsTemplateDefn
    }

    /**
     * Tabs are passed as null; signature providers, signing group fields and ipsType are not
     * restored from the row.
     */
    fun getDSTemplateRecipientFromDb(dbTemplateRecipient: DbTemplateRecipient): DSTemplateRecipient {
        val dsTemplateRecipient = DSTemplateRecipient(
            dbTemplateRecipient.recipientId,
            dbTemplateRecipient.email,
            dbTemplateRecipient.name,
            dbTemplateRecipient.hostName,
            dbTemplateRecipient.hostEmail,
            dbTemplateRecipient.roleName,
            dbTemplateRecipient.type,
            dbTemplateRecipient.routingOrder,
            dbTemplateRecipient.status,
            null,
            dbTemplateRecipient.emailBody,
            dbTemplateRecipient.emailSubject,
            dbTemplateRecipient.emailSupportedLanguage
        )

        return dsTemplateRecipient
    }

    /**
     * Absent text fields become "", the page number becomes 0, optional and locked become false,
     * and a missing listItems argument becomes an empty list. Position, anchor, group and
     * validation values are passed to the builder only when non-null, so otherwise the builder's
     * own defaults apply.
     */
    fun getDSTemplateTabFromDb(dbTemplateTab: DbTemplateTab, listItems: List<DSTabListItem>? = null): DSTab {
        val dsTab: DSTab = DSTab.Builder()
            .documentId(dbTemplateTab.documentId)
            .recipientId(dbTemplateTab.recipientId)
            .type(dbTemplateTab.type)
            .tabLabel(dbTemplateTab.tabLabel ?: "")
            .pageNumber(dbTemplateTab.pageNumber?.toInt() ?: 0)
            .name(dbTemplateTab.name ?: "")
            .optional(dbTemplateTab.optional ?: false)
            .locked(dbTemplateTab.locked ?: false)
            .groupName(dbTemplateTab.groupName ?: "")
            .listItems(listItems ?: mutableListOf<DSTabListItem>())
            .value(dbTemplateTab.value ?: "")
            .apply {
                dbTemplateTab.xPosition?.let {
                    xPosition(it.toInt())
                }
                dbTemplateTab.yPosition?.let {
                    yPosition(it.toInt())
                }
                dbTemplateTab.height?.let {
                    height(it.toInt())
                }
                dbTemplateTab.width?.let {
                    width(it.toInt())
                }

                dbTemplateTab.anchorString?.let {
                    anchorString(it)
                }
                dbTemplateTab.anchorUnits?.let {
                    anchorUnits(it)
                }
                dbTemplateTab.anchorXOffset?.let {
                    anchorXOffset(it.toInt())
                }
                dbTemplateTab.anchorYOffset?.let {
                    anchorYOffset(it.toInt())
                }
                dbTemplateTab.anchorIgnoreIfNotPresent?.let {
                    anchorIgnoreIfNotPresent(it)
                }
                dbTemplateTab.anchorCaseSensitive?.let {
                    anchorCaseSensitive(it)
                }

                dbTemplateTab.tabGroupLabel?.let {
                    tabGroupLabel(it)
                }
                // Sets the label again when non-null, which gives the same value as the earlier
                // tabLabel call; a null label keeps the "" set above.
                dbTemplateTab.tabLabel?.let {
                    tabLabel(it)
                }
                dbTemplateTab.groupLabel?.let {
                    groupLabel(it)
                }
                dbTemplateTab.groupRule?.let {
                    groupRule(it)
                }
                dbTemplateTab.minimumRequired?.let {
                    minimumRequired(it.toInt())
                }
                dbTemplateTab.maximumAllowed?.let {
                    maximumAllowed(it.toInt())
                }

                dbTemplateTab.tooltip?.let {
                    tooltip(it)
                }

                dbTemplateTab.validationMessage?.let {
                    validationMessage(it)
                }

                dbTemplateTab.conditionalParentLabel?.let {
                    conditionalParentLabel(it)
                }

                dbTemplateTab.conditionalParentValue?.let {
                    conditionalParentValue(it)
                }
            }
            .build()
        // These properties are assigned on the built tab rather than through the builder, so they
        // are copied as-is, nulls included.
        dsTab.apply {
            tabId = dbTemplateTab.tabIdUuid
            dsStampType = dbTemplateTab.dsStampType
            maxLength = dbTemplateTab.maxLength
            scaleValue = dbTemplateTab.scaleValue
            disableAutoSize = dbTemplateTab.disableAutoSize
            font = dbTemplateTab.font
            fontColor = dbTemplateTab.fontColor
            fontSize = dbTemplateTab.fontSize
        }
        return dsTab
    }

    /**
     * Maps rows one to one in input order; an empty input gives an empty list.
     */
    fun getDSTemplateTabListItemsFromDb(dbTemplateTabListItems: List<DbTemplateTabListItem>): MutableList<DSTabListItem> {
        val dsTabListItems = mutableListOf<DSTabListItem>()
        for (item in dbTemplateTabListItems) {
            dsTabListItems.add(DSTabListItem(item.tabIdUuid, item.text, item.value, item.selected))
        }
        return dsTabListItems
    }

    /**
     * Text and list custom fields come from the same row type; the caller picks which mapper to
     * use. This one ignores the row's listItems.
     */
    fun getDSTemplateTextCustomFieldFromDb(dbTemplateCustomField: DbTemplateCustomFields): DSTextCustomField {
        return DSTextCustomField(
            dbTemplateCustomField.fieldId,
            dbTemplateCustomField.name,
            dbTemplateCustomField.value,
            dbTemplateCustomField.required,
            dbTemplateCustomField.show
        )
    }

    fun getDSTemplateListCustomFieldFromDb(dbTemplateCustomField: DbTemplateCustomFields): DSListCustomField {
        return DSListCustomField(
            dbTemplateCustomField.fieldId,
            dbTemplateCustomField.name,
            dbTemplateCustomField.value,
            dbTemplateCustomField.listItems,
            dbTemplateCustomField.required,
            dbTemplateCustomField.show
        )
    }

    /**
     * Like the API path, a missing page count becomes 1, but this path also copies the stored
     * size.
     */
    fun getDSDocumentFromDb(dbTemplateDocument: DbTemplateDocument): DSDocument {
        val builder = DSDocument.Builder()
            .documentId(dbTemplateDocument.documentId)
            .name(dbTemplateDocument.name)
            .apply {
                uri = dbTemplateDocument.uri
            }

        val document = builder.build(copyFile = false)
        document.pages = dbTemplateDocument.pages ?: 1
        document.order = dbTemplateDocument.order
        document.size = dbTemplateDocument.size
        return document
    }

    /**
     * Produces the short template form, which holds only the id, name and uri.
     */
    fun getDSTemplateFromDb(dbTemplate: DbTemplate): DSTemplate {
        return DSTemplate(
            dbTemplate.templateId,
            dbTemplate.name,
            dbTemplate.uri
        )
    }

    companion object {
        const val ERROR_TEMPLATE_MOBILE_SIGNING_DISABLED = "Mobile signing disabled."
        const val ERROR_TEMPLATE_HAS_STAMP_TAB = "Template with Stamp type is not supported"
        const val ERROR_TEMPLATE_NO_DOCUMENTS = "No Documents."
        const val ERROR_TEMPLATE_EXCLUDED_DOCUMENTS = "Cannot have excludedDocuments."
        const val ERROR_TEMPLATE_NO_RECIPIENTS = "No Recipients."
        const val ERROR_TEMPLATE_NO_TABS = "No tabs."
        /**
         * The trailing space lets the tab descriptions follow directly in getErrorDetails.
         */
        const val ERROR_TEMPLATE_UNSUPPORTED_TABS_PREFIX = "Template Caching is not supported for "
    }
}
