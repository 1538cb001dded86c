package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.domain.util.RecipientSection
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSCustomFields
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaultsUniqueRecipientSelectorType
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSListCustomField
import com.dalvoza.androidsdk.dsmodels.DSOfflineAttributes
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.dsmodels.DSTextCustomField
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.Display
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.CarbonCopy
import com.dalvoza.esign.model.CustomFields
import com.dalvoza.esign.model.EnvelopeDocument
import com.dalvoza.esign.model.InPersonSigner
import com.dalvoza.esign.model.ListCustomField
import com.dalvoza.esign.model.RecipientEmailNotification
import com.dalvoza.esign.model.Recipients
import com.dalvoza.esign.model.Signer
import com.dalvoza.esign.model.TemplateRole
import com.dalvoza.esign.model.TextCustomField
import java.io.IOException
import com.dalvoza.esign.model.Envelope as EnvelopeApi

/** EnvelopeDto class is involved in creating and gets standard attributes of Envelope attributes. */
class EnvelopeDto : BaseEnvelopeDto() {

    /**
     * Helper function which builds Envelope from API Envelope response.
     *
     * @return the Envelope built
     * @throws DSEnvelopeException which is the exception wrapper for envelope exception handling
     */
    @Throws(DSEnvelopeException::class, DSMEnvelopeException::class)
    fun buildEnvelopeFomApi(envelope: EnvelopeApi): Envelope {
        return Envelope(
            envelope.envelopeId,
            EnvelopeStatus.getStatus(envelope.status),
            envelope.emailBlurb,
            envelope.emailSubject,
            envelope.is21CFRPart11,
            envelope.sender?.userName,
            envelope.sender?.email,
            envelope.sender?.userId,
            envelope.signerCanSignOnMobile?.toBoolean() ?: true,
            envelope.brandId,
            envelope.createdDateTime,
            envelope.sentDateTime,
            envelope.completedDateTime,
            envelope.lastModifiedDateTime,
            envelope.voidedDateTime,
            envelope.voidedReason,
            envelope.documentsUri,
            buildDocumentsFromApi(envelope.envelopeDocuments),
            buildRecipientsFromApi(envelope.recipients),
            buildCustomFieldsFromApi(envelope.customFields),
            envelope.envelopeIdStamping?.toBoolean() ?: true
        )
    }

    /**
     * Helper function which builds documents from API Envelope response.
     *
     * @return the List of document objects built
     * @throws DSEnvelopeException which is the exception wrapper for envelope exception handling
     */
    @Throws(DSEnvelopeException::class)
    fun buildDocumentsFromApi(documents: List<EnvelopeDocument>?): MutableList<DSDocument> {
        // Build documents from response API Envelope documents
        val documentsList = ArrayList<DSDocument>()

        if (documents != null) {
            try {

                for (envelopeDocumentAPI in documents) {
                    if (envelopeDocumentAPI.type.equals("content", ignoreCase = true)) {
                        val document = DSDocument.Builder()
                            .documentId(envelopeDocumentAPI.documentId)
                            .name(envelopeDocumentAPI.name)
                            .apply { uri = envelopeDocumentAPI.uri }
                            .build(false)
                        document.pages = envelopeDocumentAPI.pages?.size ?: 0
                        document.order = envelopeDocumentAPI.order?.toInt()
                        document.display = Display.getDisplay(envelopeDocumentAPI.display)
                        documentsList.add(document)
                    }
                }
            } catch (exception: Exception) {
                throw DSEnvelopeException("402", exception.message)
            }
        }
        return documentsList
    }

    /**
     * Helper function which builds Custom fields for Envelope from API response.
     *
     * @return the DSCustomFields object built
     * @throws DSEnvelopeException which is the exception wrapper for envelope exception handling
     */
    @Throws(DSEnvelopeException::class)
    fun buildCustomFieldsFromApi(customFields: CustomFields?): DSCustomFields? {
        // Build Custom fields from get Envelope response
        return if (customFields != null) {
            try {
                val customFieldList = ArrayList<DSListCustomField>()
                customFields.listCustomFields
                    ?.forEach { customFieldApi ->
                        val customField = DSListCustomField(
                            customFieldApi.fieldId.toLong(),
                            customFieldApi.name,
                            customFieldApi.value,
                            customFieldApi.listItems as ArrayList<String>?,
                            customFieldApi.required?.toBoolean(),
                            customFieldApi.show?.toBoolean()
                        )
                        customFieldList.add(customField)
                    }
                val textCustomFieldList = ArrayList<DSTextCustomField>()
                customFields.textCustomFields
                    ?.forEach { textCustomFieldApi ->
                        val textCustomField = DSTextCustomField(
                            textCustomFieldApi.fieldId.toLong(),
                            textCustomFieldApi.name,
                            textCustomFieldApi.value,
                            textCustomFieldApi.required?.toBoolean(),
                            textCustomFieldApi.show?.toBoolean()
                        )
                        textCustomFieldList.add(textCustomField)
                    }

                DSCustomFields(customFieldList, textCustomFieldList)
            } catch (exception: Exception) {
                throw DSEnvelopeException("403", exception.message)
            }
        } else null
    }

    /**
     * Helper function which builds Recipients for Envelope based from API response.
     *
     * @return the List of DSEnvelopeRecipient objects built
     * @throws DSMEnvelopeException, DSEnvelopeException which is the exception wrapper for envelope recipients exception handling
     */
    @Generated
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun buildRecipientsFromApi(recipients: Recipients?): List<DSEnvelopeRecipient>? {
        // Build recipients from response API Envelope recipients
        if (recipients == null) {
            return null
        }
        val recipientsList = ArrayList<DSEnvelopeRecipient>()

        recipients.signers?.forEach { signer ->
            val recipientTabs = buildTabsFromApi(signer.tabs, signer.status) ?: ArrayList()
            val recipient = DSEnvelopeRecipient.Builder()
                .apply { validate = false }
                .recipientId(signer.recipientId)
                .signerName(signer.name ?: "")
                .signerEmail(signer.email ?: "")
                .type(DSRecipientType.SIGNER)
                .routingOrder(signer.routingOrder?.toInt() ?: 1)
                .roleName(signer.roleName ?: "")
                .tabs(recipientTabs)
                .build()

            recipient.status = RecipientStatus.getRecipientStatus(signer.status)
            recipient.emailBody = signer.emailNotification?.emailBody
            recipient.emailSubject = signer.emailNotification?.emailSubject
            recipient.emailSupportedLanguage = signer.emailNotification?.supportedLanguage
            recipient.signedDate = DSMDateUtils.getDate(signer.signedDateTime)
            recipient.clientUserId = signer.clientUserId
            recipient.deliveryMethod = signer.deliveryMethod
            recipient.recipientIdGuid = signer.recipientIdGuid
            recipient.signingGroupId = signer.signingGroupId
            recipient.signingGroupName = signer.signingGroupName
            recipient.recipientSignatureProviders =
                RecipientUtils.getSignatureProviders(signer.recipientSignatureProviders)
            recipient.note = signer.note

            // Obtain User Id from DocuSign for the recipient object to determine the recipients' identity
            recipient.userId = signer.userId
            recipient.canSignOffline = signer.canSignOffline?.toBoolean() ?: false

            // Obtain the Signing Each Location attribute to determine whether the recipient needs to initial before signing at each location
            recipient.signInEachLocation = signer.signInEachLocation?.toBoolean() ?: false
            // Obtain the offline attributes of the recipient
            signer.offlineAttributes?.let { attributes ->
                recipient.offlineAttributes = DSOfflineAttributes(
                    null,
                    null,
                    null,
                    null,
                    attributes.accountEsignId,
                    attributes.offlineSigningHash
                )
            }
            recipient.clientUserId = signer.clientUserId
            recipientsList.add(recipient)
        }
        recipients.inPersonSigners?.forEach { signer ->
            val recipient = DSEnvelopeRecipient.Builder()
                .apply { validate = false }
                .recipientId(signer.recipientId)
                .signerName(signer.signerName ?: "")
                .signerEmail(signer.signerEmail ?: "")
                .hostName(signer.hostName ?: "")
                .hostEmail(signer.hostEmail ?: "")
                .type(DSRecipientType.IN_PERSON_SIGNER)
                .routingOrder(signer.routingOrder?.toInt() ?: 1)
                .roleName(signer.roleName ?: "")
                .tabs(buildTabsFromApi(signer.tabs, signer.status) ?: ArrayList())
                .build()

            recipient.status = RecipientStatus.getRecipientStatus(signer.status)
            recipient.emailBody = signer.emailNotification?.emailBody
            recipient.emailSubject = signer.emailNotification?.emailSubject
            recipient.emailSupportedLanguage = signer.emailNotification?.supportedLanguage
            recipient.signedDate = DSMDateUtils.getDate(signer.signedDateTime)
            recipient.clientUserId = signer.clientUserId
            recipient.deliveryMethod = signer.deliveryMethod
            recipient.recipientIdGuid = signer.recipientIdGuid
            recipient.signingGroupId = signer.signingGroupId
            recipient.signingGroupName = signer.signingGroupName
            recipient.recipientSignatureProviders =
                RecipientUtils.getSignatureProviders(signer.recipientSignatureProviders)
            recipient.ipsType = IpsType.getIpsType(signer.inPersonSigningType)
            recipient.note = signer.note

            // Obtain User Id from DocuSign for the recipient object to determine the recipients' identity
            recipient.userId = signer.userId
            recipient.canSignOffline = signer.canSignOffline?.toBoolean() ?: false

            // Obtain the Signing Each Location attribute to determine whether the recipient needs to initial before signing at each location
            recipient.signInEachLocation = signer.signInEachLocation?.toBoolean() ?: false
            // Obtain the offline attributes of the recipient
            signer.offlineAttributes?.let { attributes ->
                recipient.offlineAttributes = DSOfflineAttributes(
                    null,
                    null,
                    null,
                    null,
                    attributes.accountEsignId,
                    attributes.offlineSigningHash
                )
            }
            recipient.clientUserId = signer.clientUserId
            recipientsList.add(recipient)
        }

        recipients.carbonCopies?.forEach { cc ->
            val recipient = DSEnvelopeRecipient.Builder()
                .apply { validate = false }
                .recipientId(cc.recipientId)
                .signerName(cc.name ?: "")
                .signerEmail(cc.email ?: "")
                .type(DSRecipientType.CARBON_COPY)
                .routingOrder(cc.routingOrder?.toInt() ?: 1)
                .roleName(cc.roleName ?: "")
                .build()

            recipient.status = RecipientStatus.getRecipientStatus(cc.status)
            recipient.emailBody = cc.emailNotification?.emailBody
            recipient.emailSubject = cc.emailNotification?.emailSubject
            recipient.emailSupportedLanguage = cc.emailNotification?.supportedLanguage
            recipient.signedDate = DSMDateUtils.getDate(cc.signedDateTime)
            recipient.clientUserId = cc.clientUserId
            recipient.deliveryMethod = cc.deliveryMethod
            recipient.recipientIdGuid = cc.recipientIdGuid
            recipient.signingGroupId = cc.signingGroupId
            recipient.signingGroupName = cc.signingGroupName
            recipient.note = cc.note
            recipient.clientUserId = cc.clientUserId
            recipient.userId = cc.userId

            recipientsList.add(recipient)
        }

        recipients.certifiedDeliveries?.forEach { certifiedDelivery ->
            val recipient = DSEnvelopeRecipient.Builder()
                .apply { validate = false }
                .recipientId(certifiedDelivery.recipientId)
                .signerName(certifiedDelivery.name ?: "")
                .signerEmail(certifiedDelivery.email ?: "")
                .type(DSRecipientType.CERTIFIED_DELIVERY)
                .routingOrder(certifiedDelivery.routingOrder?.toInt() ?: 1)
                .roleName(certifiedDelivery.roleName ?: "")
                .build()

            recipient.status = RecipientStatus.getRecipientStatus(certifiedDelivery.status)
            recipient.emailBody = certifiedDelivery.emailNotification?.emailBody
            recipient.emailSubject = certifiedDelivery.emailNotification?.emailSubject
            recipient.emailSupportedLanguage =
                certifiedDelivery.emailNotification?.supportedLanguage
            recipient.signedDate = DSMDateUtils.getDate(certifiedDelivery.signedDateTime)
            recipient.clientUserId = certifiedDelivery.clientUserId
            recipient.deliveryMethod = certifiedDelivery.deliveryMethod
            recipient.recipientIdGuid = certifiedDelivery.recipientIdGuid
            recipient.note = certifiedDelivery.note
            // Obtain User Id from DocuSign for the recipient object to determine the recipients' identity
            recipient.clientUserId = certifiedDelivery.clientUserId
            recipient.userId = certifiedDelivery.userId

            recipientsList.add(recipient)
        }

        recipients.agents?.forEach { agent ->
            val recipient = DSEnvelopeRecipient.Builder()
                .apply { validate = false }
                .recipientId(agent.recipientId)
                .signerName(agent.name ?: "")
                .signerEmail(agent.email ?: "")
                .type(DSRecipientType.AGENT)
                .routingOrder(agent.routingOrder?.toInt() ?: 1)
                .roleName(agent.roleName ?: "")
                .build()

            recipient.status = RecipientStatus.getRecipientStatus(agent.status)
            recipient.emailBody = agent.emailNotification?.emailBody
            recipient.emailSubject = agent.emailNotification?.emailSubject
            recipient.emailSupportedLanguage = agent.emailNotification?.supportedLanguage
            recipient.signedDate = DSMDateUtils.getDate(agent.signedDateTime)
            recipient.clientUserId = agent.clientUserId
            recipient.deliveryMethod = agent.deliveryMethod
            recipient.recipientIdGuid = agent.recipientIdGuid
            recipient.note = agent.note
            // Obtain User Id from DocuSign for the recipient object to determine the recipients' identity
            recipient.clientUserId = agent.clientUserId
            recipient.userId = agent.userId

            recipientsList.add(recipient)
        }

        recipients.editors?.forEach { editor ->
            val recipient = DSEnvelopeRecipient.Builder()
                .apply { validate = false }
                .recipientId(editor.recipientId)
                .signerName(editor.name ?: "")
                .signerEmail(editor.email ?: "")
                .type(DSRecipientType.EDITOR)
                .routingOrder(editor.routingOrder?.toInt() ?: 1)
                .roleName(editor.roleName ?: "")
                .build()

            recipient.status = RecipientStatus.getRecipientStatus(editor.status)
            recipient.emailBody = editor.emailNotification?.emailBody
            recipient.emailSubject = editor.emailNotification?.emailSubject
            recipient.emailSupportedLanguage = editor.emailNotification?.supportedLanguage
            recipient.signedDate = DSMDateUtils.getDate(editor.signedDateTime)
            recipient.clientUserId = editor.clientUserId
            recipient.deliveryMethod = editor.deliveryMethod
            recipient.recipientIdGuid = editor.recipientIdGuid
            recipient.note = editor.note
            // Obtain User Id from DocuSign for the recipient object to determine the recipients' identity
            recipient.clientUserId = editor.clientUserId
            recipient.userId = editor.userId

            recipientsList.add(recipient)
        }

        recipients.intermediaries?.forEach { intermediary ->
            val recipient = DSEnvelopeRecipient.Builder()
                .apply { validate = false }
                .recipientId(intermediary.recipientId)
                .signerName(intermediary.name ?: "")
                .signerEmail(intermediary.email ?: "")
                .type(DSRecipientType.INTERMEDIARY)
                .routingOrder(intermediary.routingOrder?.toInt() ?: 1)
                .roleName(intermediary.roleName ?: "")
                .build()

            recipient.status = RecipientStatus.getRecipientStatus(intermediary.status)
            recipient.emailBody = intermediary.emailNotification?.emailBody
            recipient.emailSubject = intermediary.emailNotification?.emailSubject
            recipient.emailSupportedLanguage = intermediary.emailNotification?.supportedLanguage
            recipient.signedDate = DSMDateUtils.getDate(intermediary.signedDateTime)
            recipient.clientUserId = intermediary.clientUserId
            recipient.deliveryMethod = intermediary.deliveryMethod
            recipient.recipientIdGuid = intermediary.recipientIdGuid
            recipient.note = intermediary.note
            // Obtain User Id from DocuSign for the recipient object to determine the recipients' identity
            recipient.clientUserId = intermediary.clientUserId
            recipient.userId = intermediary.userId

            recipientsList.add(recipient)
        }

        recipients.seals?.forEach { seal ->
            val recipient = DSEnvelopeRecipient.Builder()
                .apply { validate = false }
                .recipientId(seal.recipientId)
                .signerName(seal.name ?: "")
                .type(DSRecipientType.SEAL)
                .routingOrder(seal.routingOrder?.toInt() ?: 1)
                .roleName(seal.roleName ?: "")
                .build()

            recipient.status = RecipientStatus.getRecipientStatus(seal.status)
            recipient.emailBody = seal.emailNotification?.emailBody
            recipient.emailSubject = seal.emailNotification?.emailSubject
            recipient.emailSupportedLanguage = seal.emailNotification?.supportedLanguage
            recipient.signedDate = DSMDateUtils.getDate(seal.signedDateTime)
            recipient.clientUserId = seal.clientUserId
            recipient.deliveryMethod = seal.deliveryMethod
            recipient.recipientIdGuid = seal.recipientIdGuid
            recipient.note = seal.note
            // Obtain User Id from DocuSign for the recipient object to determine the recipients' identity
            recipient.clientUserId = seal.clientUserId
            recipient.userId = seal.userId

            recipientsList.add(recipient)
        }

        return recipientsList
    }

    /** Build local Recipients From Template  */
    @Generated
    @Throws(DSEnvelopeException::class)
    fun buildRecipients(
            templateDef: DSTemplateDefinition,
            envelopeDefaults: DSEnvelopeDefaults
    ): List<DSEnvelopeRecipient> {

        // Build recipients from Recipient Defaults
        val recipients = envelopeDefaults.recipientDefaults
        val dsRecipients = ArrayList<DSEnvelopeRecipient>()

        if (recipients != null) {
            for (recipient in recipients) {

                val envNewRecipientList = templateDef.recipients?.filter { tempRecipient ->
                    (recipient.recipientSelectorType == DSEnvelopeDefaultsUniqueRecipientSelectorType.ROLE_NAME &&
                            recipient.recipientRoleName == tempRecipient.roleName) ||
                            (recipient.recipientSelectorType == DSEnvelopeDefaultsUniqueRecipientSelectorType.RECIPIENT_ID &&
                                    recipient.recipientId == tempRecipient.recipientId)
                }

                if (envNewRecipientList != null && envNewRecipientList.isNotEmpty()) {
                    // Get Recipient
                    val envNewRecipient = envNewRecipientList.first()

                    var recipientRoleName = envNewRecipient.roleName
                    var recipientId = envNewRecipient.recipientId

                    val senderName: String?
                    val senderEmail: String?
                    val inPersonSignerName: String?
                    val inPersonSignerEmail: String?

                    when (envNewRecipient.type) {
                        DSRecipientType.IN_PERSON_SIGNER -> {
                            // Host name & email and in-person signer name & email come from the recipient defaults
                            senderName = recipient.recipientName
                            senderEmail = recipient.recipientEmail
                            inPersonSignerName = recipient.inPersonSignerName
                            inPersonSignerEmail = recipient.inPersonSignerEmail
                        }
                        else -> {
                            // Host name & email come from the template recipient, signer name & email from the recipient defaults
                            senderName = envNewRecipient.hostName
                            senderEmail = envNewRecipient.hostEmail
                            inPersonSignerName = recipient.recipientName
                            inPersonSignerEmail = recipient.recipientEmail
                        }
                    }

                    when (recipient.recipientSelectorType) {
                        DSEnvelopeDefaultsUniqueRecipientSelectorType.ROLE_NAME ->
                            recipientRoleName = recipient.recipientRoleName
                        DSEnvelopeDefaultsUniqueRecipientSelectorType.RECIPIENT_ID -> recipient.recipientId?.let {
                            recipientId = it
                        }
                        else -> {}
                    }

                    // Add tabs
                    val tabs = addTabs(envelopeDefaults, envNewRecipient)

                    val dsRecipient =
                            DSEnvelopeRecipient.Builder()
                                    .apply { validate = false }
                                    .recipientId(recipientId)
                                    .signerName(inPersonSignerName ?: "")
                                    .signerEmail(inPersonSignerEmail ?: "")
                                    .hostName(senderName ?: "")
                                    .hostEmail(senderEmail ?: "")
                                    .type(envNewRecipient.type)
                                    .routingOrder(envNewRecipient.routingOrder ?: 1)
                                    .roleName(recipientRoleName ?: "")
                                    .tabs(tabs ?: ArrayList())
                                    .build()
                    dsRecipient.status = RecipientStatus.SENT
                    dsRecipients.add(dsRecipient)

                    // Remove from the list as this recipient's tabs are added
                    (templateDef.recipients as? ArrayList)?.remove(envNewRecipient)
                }
            }
        }

        // Check if other recipients from templates should be added if not part of recipient defaults.
        templateDef.recipients?.forEach { recipient ->
            val dsRecipient =
                DSEnvelopeRecipient.Builder()
                    .apply { validate = false }
                    .recipientId(recipient.recipientId)
                    .signerName(recipient.signerName ?: "")
                    .signerEmail(recipient.email ?: "")
                    .hostName(recipient.hostName ?: "")
                    .hostEmail(recipient.hostEmail ?: "")
                    .type(recipient.type)
                    .routingOrder(recipient.routingOrder ?: 1)
                    .roleName(recipient.roleName ?: "")
                    .tabs(recipient.tabs ?: ArrayList())
                    .build()
            dsRecipient.status = RecipientStatus.SENT
            dsRecipient.emailBody = recipient.emailBody
            dsRecipient.emailSubject = recipient.emailSubject
            dsRecipient.emailSupportedLanguage = recipient.emailSupportedLanguage
            dsRecipients.add(dsRecipient)
        }

        // Add Recipients
        return dsRecipients
    }

    @Generated
    private fun addTabs(
            envelopeDefaults: DSEnvelopeDefaults,
            defaultsRecipient: DSRecipient
    ): List<DSTab>? {

        val tabDefaults = envelopeDefaults.tabValueDefaults

        // Return with the existing tabs
        if (tabDefaults == null || tabDefaults.isEmpty()) {
            return defaultsRecipient.tabs
        }

        val newTabs = ArrayList<DSTab>()
        defaultsRecipient.tabs?.forEach { dsTab ->
            if (tabDefaults.containsKey(dsTab.tabLabel)) {
                if (dsTab.type == DSTabType.LIST) {

                    // Get Selected ListItem from list & set it true
                    val items = dsTab.listItems?.filter { it.text == tabDefaults[dsTab.tabLabel] }
                    if (items != null && items.isNotEmpty()) {
                        items.first().selected = true
                    }
                }

                // Set the value
                dsTab.value = tabDefaults[dsTab.tabLabel].toString()
            }

            val groupName = dsTab.groupName
            if (dsTab.type == DSTabType.RADIO) {
                if (!groupName.isNullOrEmpty() && tabDefaults.containsKey(groupName)) {
                    dsTab.value =
                            if (!dsTab.name.isNullOrEmpty() && dsTab.name == tabDefaults[groupName]) {
                                "true"
                            } else "false"
                }
            }

            newTabs.add(dsTab)
        }
        return newTabs
    }

    /** Build new custom fields from DSTemplate definition  */
    @Generated
    fun buildCustomFields(
            templateDef: DSTemplateDefinition,
            envelopeDefaults: DSEnvelopeDefaults
    ): DSCustomFields {

        // Build Custom Fields from Envelope Defaults
        val templateCustomFieldsList = envelopeDefaults.customFields?.listCustomFields
        val templateTextCustomFields = envelopeDefaults.customFields?.textCustomFields

        val newCustomFields = templateDef.customFields
        val newListCustomFields = newCustomFields?.listCustomFields
        val newTextCustomFields = newCustomFields?.textCustomFields

        val listCustomFields = ArrayList<DSListCustomField>()
        val textCustomFields = ArrayList<DSTextCustomField>()

        templateCustomFieldsList?.let {
            listCustomFields.addAll(it)
        }
        newListCustomFields?.forEach { field ->
            if (listCustomFields.none { it.fieldId == field.fieldId }) {
                listCustomFields.add(field)
            }
        }

        templateTextCustomFields?.let {
            textCustomFields.addAll(it)
        }
        newTextCustomFields?.forEach { field ->
            if (textCustomFields.none { it.fieldId == field.fieldId }) {
                textCustomFields.add(field)
            }
        }

        return DSCustomFields(listCustomFields, textCustomFields)
    }

    /**
     * Helper function to build the online DSEnvelope object.
     *
     * @return the DSEnvelope object to be used for creating the envelope for Online Signing
     * @throws DSMCoreException, DSEnvelopeException,IOException which is the exception wrapper for envelope DSEnvelope object building
     */
    @Throws(DSMCoreException::class, DSEnvelopeException::class, IOException::class)
    fun buildEnvelope(
            templateDef: DSTemplateDefinition,
            envelopeDefaults: DSEnvelopeDefaults
    ): DSEnvelope {

        val recipients = buildRecipients(templateDef, envelopeDefaults)
        val customFields = buildCustomFields(templateDef, envelopeDefaults)

        // Get Envelope Name
        val envelopeName = envelopeDefaults.envelopeTitle ?: templateDef.name ?: ""
        val dsEnvelope =
                DSEnvelope.Builder()
                        .apply { online = true }
                        .envelopeName(envelopeName)
                        .emailBlurb(envelopeDefaults.emailBlurb ?: templateDef.emailBlurb ?: "")
                        .emailSubject(envelopeDefaults.emailSubject ?: templateDef.emailSubject ?: "")
                        .recipients(recipients)
                        .textCustomFields(customFields.textCustomFields ?: ArrayList())
                        .listCustomFields(customFields.listCustomFields ?: ArrayList())
                        .brandId(templateDef.brandId ?: "")
                        .envelopeIdStamping(templateDef.envelopeIdStamping ?: true)
                        .build()

        // Set envelope status to SENT
        dsEnvelope.status = EnvelopeStatus.SENT

        return dsEnvelope
    }

    /**
     * Helper function to build the online DSEnvelope object.
     *
     * @return the DSEnvelope object to be used for creating the envelope for Online Signing
     * @throws DSMCoreException, DSEnvelopeException,IOException which is the exception wrapper for envelope DSEnvelope object building
     */
    @Generated
    @Throws(DSMCoreException::class, DSEnvelopeException::class, IOException::class)
    fun buildEnvelope(templateDef: DSTemplateDefinition, validate: Boolean = true): DSEnvelope {

        val recipients =
                templateDef.recipients?.map { recipient ->
                    val dsRecipient =
                            DSEnvelopeRecipient.Builder()
                                    .apply { this.validate = false }
                                    .recipientId(recipient.recipientId)
                                    .signerName(recipient.signerName ?: "")
                                    .signerEmail(recipient.email ?: "")
                                    .hostName(recipient.hostName ?: "")
                                    .hostEmail(recipient.hostEmail ?: "")
                                    .type(recipient.type)
                                    .routingOrder(recipient.routingOrder ?: 1)
                                    .roleName(recipient.roleName ?: "")
                                    .tabs(recipient.tabs ?: ArrayList())
                                    .build()

                    dsRecipient.status = RecipientStatus.SENT
                    dsRecipient.emailBody = recipient.emailBody
                    dsRecipient.emailSubject = recipient.emailSubject
                    dsRecipient.emailSupportedLanguage = recipient.emailSupportedLanguage
                    dsRecipient
                }

        // Get Envelope Name
        val envelopeName = templateDef.name ?: ""
        val dsEnvelope =
                DSEnvelope.Builder()
                        .apply {
                            online = true
                            this.validate = validate
                        }
                        .envelopeName(envelopeName)
                        .emailBlurb(templateDef.emailBlurb ?: (templateDef.description ?: ""))
                        .emailSubject(templateDef.emailSubject ?: (templateDef.name ?: ""))
                        .recipients(recipients ?: ArrayList<DSEnvelopeRecipient>())
                        .textCustomFields(
                                templateDef.customFields?.textCustomFields ?: ArrayList()
                        )
                        .listCustomFields(
                                templateDef.customFields?.listCustomFields ?: ArrayList()
                        )
                        .brandId(templateDef.brandId ?: "")
                        .envelopeIdStamping(templateDef.envelopeIdStamping ?: true)
                        .build()

        // Set envelope status to SENT
        dsEnvelope.status = EnvelopeStatus.SENT

        return dsEnvelope
    }

    /**
     * Helper function which builds documents for Envelope creation
     *
     * @return the List of documents objects built for creating Envelope
     */
    fun buildDocumentsToApi(dsEnvelope: DSEnvelope) =
            dsEnvelope.documents?.map { document ->
                EnvelopeDocument().apply {
                    documentId = document.documentId.toString()

                    authoritativeCopy = null
                    name = document.name
                    order = document.order?.toString()
                    signerMustAcknowledge = null
                }
            }

    /**
     * Helper function which builds custom fields for Envelope creation
     *
     * @return the CustomFields object built for creating Envelope
     */
    fun buildCustomFieldsToApi(dsEnvelope: DSEnvelope): CustomFields {
        val customFields = CustomFields()
        customFields.listCustomFields =
            dsEnvelope.customFields?.listCustomFields?.map { customField ->
                ListCustomField().apply {
                    fieldId = customField.fieldId.toString()
                    name = customField.name
                    show = customField.show?.toString() ?: "false"
                    required = customField.required?.toString() ?: "false"
                    value = customField.value
                    configurationType = null
                    listItems = customField.listItems
                }
            }

        customFields.textCustomFields =
            dsEnvelope.customFields?.textCustomFields?.map { customField ->
                TextCustomField().apply {
                    fieldId = customField.fieldId.toString()
                    name = customField.name
                    show = customField.show?.toString() ?: "false"
                    required = customField.required?.toString() ?: "false"
                    value = customField.value
                    configurationType = null
                }
            }

        return customFields
    }

    /**
     * Helper function which builds Recipients for Envelope creation
     *
     * @return the Recipients object built for creating Envelope
     */
    @Throws(DSMCoreException::class)
    fun buildRecipientsToApi(envelopeId: String, dsRecipient: List<DSEnvelopeRecipient>) =
            buildRecipientsToApi(DSEnvelope(envelopeId).also { it.recipients = dsRecipient })

    /**
     * Helper function which builds Recipients for Envelope creation
     *
     * @return the Recipients object built for creating Envelope
     */
    @Throws(DSMCoreException::class)
    fun buildRecipientsToApi(dsEnvelope: DSEnvelope): Recipients {

        val recipients = Recipients()

        // Set Signers for creating envelope API call
        recipients.signers =
                dsEnvelope.recipients?.filter { it.type == DSRecipientType.SIGNER }?.map { recipient ->
                    Signer().apply {
                        recipientId = recipient.recipientId.toString()
                        routingOrder = recipient.routingOrder.toString()
                        name = recipient.signerName
                        email = recipient.email
                        clientUserId = recipient.clientUserId
                        status = recipient.status.toString()
                        recipient.signedDate?.let { signedDateTime = DSMDateUtils.formatInUTC(it) }
                        deliveryMethod = recipient.deliveryMethod
                        offlineAttributes =
                                EnvelopeUtils.getOfflineAttributes(recipient.offlineAttributes)
                        tabs = EnvelopeUtils.getFormattedTabs(recipient)
                        note = recipient.note

                        if (recipient.emailBody != null ||
                                        recipient.emailSubject != null ||
                                        recipient.emailSupportedLanguage != null
                        ) {
                            emailNotification =
                                    RecipientEmailNotification().apply {
                                        emailBody = recipient.emailBody
                                        emailSubject = recipient.emailSubject
                                        supportedLanguage = recipient.emailSupportedLanguage
                                    }
                        }
                    }
                }

        // Set In person Signers for creating envelope API call
        recipients.inPersonSigners =
                dsEnvelope.recipients?.filter { it.type == DSRecipientType.IN_PERSON_SIGNER }?.map { recipient ->
                    InPersonSigner().apply {
                        recipientId = recipient.recipientId.toString()
                        routingOrder = recipient.routingOrder.toString()
                        signerName = recipient.signerName
                        signerEmail = recipient.email
                        hostName = recipient.hostName
                        hostEmail = recipient.hostEmail
                        clientUserId = recipient.clientUserId
                        status = recipient.status.toString()
                        recipient.signedDate?.let { signedDateTime = DSMDateUtils.formatInUTC(it) }
                        deliveryMethod = recipient.deliveryMethod
                        offlineAttributes =
                                EnvelopeUtils.getOfflineAttributes(recipient.offlineAttributes)
                        tabs = EnvelopeUtils.getFormattedTabs(recipient)
                        note = recipient.note

                        if (recipient.emailBody != null ||
                                        recipient.emailSubject != null ||
                                        recipient.emailSupportedLanguage != null
                        ) {
                            emailNotification =
                                    RecipientEmailNotification().apply {
                                        emailBody = recipient.emailBody
                                        emailSubject = recipient.emailSubject
                                        supportedLanguage = recipient.emailSupportedLanguage
                                    }
                        }
                    }
                }

        // Set CC Signers for creating envelope API call
        recipients.carbonCopies =
                dsEnvelope.recipients?.filter { it.type == DSRecipientType.CARBON_COPY }?.map { dsRecipient ->
                    CarbonCopy().apply {
                        recipientId = dsRecipient.recipientId.toString()
                        routingOrder = dsRecipient.routingOrder.toString()
                        name = dsRecipient.signerName
                        email = dsRecipient.email
                        clientUserId = dsRecipient.clientUserId
                        status = dsRecipient.status.toString()
                        dsRecipient.signedDate?.let { signedDateTime = DSMDateUtils.formatInUTC(it) }
                        deliveryMethod = dsRecipient.deliveryMethod
                        note = dsRecipient.note

                        if (dsRecipient.emailBody != null ||
                                        dsRecipient.emailSubject != null ||
                                        dsRecipient.emailSupportedLanguage != null
                        ) {
                            emailNotification =
                                    RecipientEmailNotification().apply {
                                        emailBody = dsRecipient.emailBody
                                        emailSubject = dsRecipient.emailSubject
                                        supportedLanguage = dsRecipient.emailSupportedLanguage
                                    }
                        }
                    }
                }
        return recipients
    }

    /**
     * Helper function which builds Template Role for Envelope creation
     *
     * @return the TemplateRole object built for creating Envelope
     */
    @Throws(DSMCoreException::class)
    fun buildTemplateRole(dsEnvelopeRecipient: DSEnvelopeRecipient): TemplateRole {

        // Build the template role for the recipient
        val role =
                TemplateRole().apply {
                    roleName = dsEnvelopeRecipient.roleName
                    if (dsEnvelopeRecipient.type == DSRecipientType.IN_PERSON_SIGNER) {
                        email = dsEnvelopeRecipient.hostEmail
                        name = dsEnvelopeRecipient.hostName
                        inPersonSignerName = dsEnvelopeRecipient.signerName
                    } else {
                        email = dsEnvelopeRecipient.email
                        name = dsEnvelopeRecipient.signerName
                    }
                    tabs = EnvelopeUtils.getFormattedTabs(dsEnvelopeRecipient, true)
                    routingOrder = dsEnvelopeRecipient.routingOrder.toString()
                }
        return role
    }

    @Throws(
            DSEnvelopeException::class,
            DSMCoreException::class,
            DSMEnvelopeException::class,
            IOException::class
    )
    fun buildDSEnvelopeFomApi(envelopeApi: EnvelopeApi): DSEnvelope {
        val recipients = buildRecipientsFromApi(envelopeApi.recipients)
        val documents = buildDocumentsFromApi(envelopeApi.envelopeDocuments)
        val customFields = buildCustomFieldsFromApi(envelopeApi.customFields)

        val dsEnvelope =
                DSEnvelope.Builder()
                        .apply { validate = false }
                        .emailBlurb(envelopeApi.emailBlurb ?: "")
                        .emailSubject(envelopeApi.emailSubject ?: "")
                        .documents(documents ?: ArrayList())
                        .recipients(recipients ?: ArrayList())
                        .textCustomFields(customFields?.textCustomFields ?: ArrayList())
                        .listCustomFields(customFields?.listCustomFields ?: ArrayList())
                        .build()

        if (envelopeApi.createdDateTime != null) {
            dsEnvelope.createdDateTime =
                    DSMDateUtils.getDate(envelopeApi.createdDateTime ?: "")
        }

        dsEnvelope.envelopeId = envelopeApi.envelopeId
        dsEnvelope.status = EnvelopeStatus.getStatus(envelopeApi.status)
        dsEnvelope.sentDateTime = DSMDateUtils.getDate(envelopeApi.sentDateTime)
        dsEnvelope.transactionId = envelopeApi.transactionId
        dsEnvelope.envelopeName = envelopeApi.emailSubject

        return dsEnvelope
    }


    fun isEnvelopeEligibleForOfflineSigning(envelope: Envelope) : Pair <Boolean, String?> {

        return when (envelope.status) {
            EnvelopeStatus.SENT, EnvelopeStatus.DELIVERED -> {
                if (envelope.is21CFRPart11?.toBoolean() == true) {
                    return Pair(false,"Envelope is CFR Part 11")
                }

                // Signing Via Mobile devices is blocked on Sender Account
                if (envelope.signerCanSignOnMobile == false) {
                    return Pair(false,"Mobile Signing is blocked on sender's account")
                }

                return Pair(true,null)
            }
            else -> {
                Pair(false, "Envelope status is neither sent nor delivered")
            }
        }
    }

    fun areRecipientsEligibleForOfflineSigning(
        envelope: Envelope,
        user: DSUser
    ): Pair <MutableList<DSEnvelopeRecipient>,String?> {
        val eligibleRecipients = mutableListOf<DSEnvelopeRecipient>()
        val result = Pair(eligibleRecipients,null)

        val sortedRecipientsForUser =  RecipientUtils.getSortedRecipientsForUser(
            user,
            envelope.recipients,
            null
        )

        // Obtain Online Recipients of Current Section
        val onlineRecipients =
            sortedRecipientsForUser[RecipientSection.CURRENT] as ArrayList<DSRecipient>?
        if (onlineRecipients.isNullOrEmpty()) {
            return Pair(eligibleRecipients, "No current envelope recipients")
        }
        val currentEnvelopeRecipientRoutingOrder =
            EnvelopeUtils.getCurrentRoutingOrder(onlineRecipients)
        onlineRecipients.forEach { recipient ->
            // Recipients with a Signing Group ID are not eligible for offline signing.
            if (recipient.signingGroupId != null  || recipient.signingGroupName != null) {
                eligibleRecipients.clear()
                return Pair(eligibleRecipients,"Envelope recipient has signingGroupId or signingGroupName")
            } else {
                val dsEnvelopeRecipient = recipient as? DSEnvelopeRecipient ?: return Pair(eligibleRecipients, "Recipient is not Envelope recipient")
                val isRecipientEligible = isRecipientEligibleForOfflineSigning(
                    user,
                    dsEnvelopeRecipient,
                    currentEnvelopeRecipientRoutingOrder
                )
                if (!isRecipientEligible.first) {
                    return Pair(eligibleRecipients, isRecipientEligible.second)
                } else {
                    eligibleRecipients.add(dsEnvelopeRecipient)
                }
            }
        }
        return result
    }

    /*
     * Checks if a recipient is eligible for offline signing
     */
    @Generated
    fun isRecipientEligibleForOfflineSigning(
        user: DSUser,
        recipient: DSEnvelopeRecipient,
        currentEnvelopeRecipientRoutingOrder: Int
    ): Pair<Boolean, String?> {

        // The recipient's routing order must match the current routing order
        if (recipient.routingOrder == null || recipient.routingOrder != currentEnvelopeRecipientRoutingOrder) {
            return Pair(false,"Envelope Recipient routing order is not same as current routing order")
        }

        // Obtain RecipientStatus
        val status = recipient.status
        if (status == null) {
            return Pair(false, "No envelope recipient status")
        }

        // Determine whether the Envelope Recipient Status is sent or delivered
        when (status) {
            RecipientStatus.SENT, RecipientStatus.DELIVERED -> {
                // Determine Signing Blocking can interact with envelope recipient or not
                val isSigningBlocked = RecipientUtils.isSigningBlocked(recipient)
                if (isSigningBlocked.first) {
                    return Pair(false, isSigningBlocked.second)
                }

                // Determine whether the Envelope Recipient is Eligible for Offline Signing
                if (recipient.canSignOffline != true) {
                    return Pair(false, "Envelope recipient cannot sign offline")
                }

                // Ensure that the offline signing hash is present for the Envelope Recipient object.
                if (recipient.offlineAttributes?.offlineSigningHash.isNullOrEmpty()) {
                    return Pair(false, "Envelope recipient offlineSigningHash is empty")
                }

                when (recipient.type) {
                    DSRecipientType.SIGNER, DSRecipientType.IN_PERSON_SIGNER -> {

                        // If the user is the signer or the host for in-person signing, validate the tabs.
                        if (RecipientUtils.isUser(user, recipient) || RecipientUtils.isUserHost(
                                user, recipient)
                        ) {
                            // Tabs must be present and supported for offline signing.
                            if (recipient.tabs != null) {
                                for (tab in recipient.tabs!!) {
                                    if (!isOfflineSigningSupportedTab(tab.type)) {
                                        return Pair(false, "Unsupported tab type:" + tab.type)
                                    } else if (RecipientUtils.isTabRequiredAndReadOnlyEmptyTextTab(tab)
                                    ) {
                                        return Pair(false, "Read only empty text tab")
                                    }
                                }
                            } else return Pair(false, "No Envelope recipient tabs")
                        }
                        // Eligible recipient ( can be signed or acted on behalf of)
                        return Pair(true, null)
                    }
                    else -> return Pair(
                        false,
                        "Unsupported recipient type" + recipient.type
                    )
                }
            }
            else -> {
                return Pair(false,"Envelope recipient status is not sent or delivered")
            }
        }
    }

    fun isOfflineSigningSupportedTab(tabType: DSTabType): Boolean {
        return when (tabType) {
            DSTabType.SIGNATURE,
            DSTabType.INITIALS,
            DSTabType.TEXT,
            DSTabType.FIRST_NAME,
            DSTabType.LAST_NAME,
            DSTabType.FULL_NAME,
            DSTabType.COMPANY,
            DSTabType.TITLE,
            DSTabType.DATE_SIGNED,
            DSTabType.CHECKBOX,
            DSTabType.LIST,
            DSTabType.TAB_GROUP,
            DSTabType.RADIO -> true
            else -> false
        }
    }
}
