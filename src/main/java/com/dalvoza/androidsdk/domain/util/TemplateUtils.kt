package com.dalvoza.androidsdk.domain.util

import android.text.TextUtils
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.domain.dto.BaseEnvelopeDto
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaultsUniqueRecipientSelectorType
import com.dalvoza.androidsdk.dsmodels.DSListCustomField
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.dsmodels.DSTemplateRecipient
import com.dalvoza.androidsdk.dsmodels.DSTextCustomField
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.DSEnvelopeDefaultErrorCode
import com.dalvoza.esign.model.EnvelopeTemplate
import java.util.Locale

@Generated
internal object TemplateUtils {
    private val TAG = TemplateUtils::class.java.simpleName

    const val TEXT_TAB_DEFAULT_MAX_CHARACTERS = 4000

    @Throws(DSMCoreException::class)
    fun hasValidEnvelopeDefaults(
        templateDefinition: DSTemplateDefinition,
        defaults: DSEnvelopeDefaults
    ): DSEnvelopeDefaultErrorCode {
        val recipientDefaultsErrorCode = hasValidRecipientDefaults(templateDefinition, defaults)
        if (recipientDefaultsErrorCode != DSEnvelopeDefaultErrorCode.NO_ERROR) {
            return recipientDefaultsErrorCode
        }

        val tabDefaultsErrorCode = hasValidTabDefaults(templateDefinition, defaults)
        if (tabDefaultsErrorCode != DSEnvelopeDefaultErrorCode.NO_ERROR) {
            return tabDefaultsErrorCode
        }

        val customFieldsDefaultsErrorCode = hasValidCustomFieldDefaults(templateDefinition, defaults)
        if (customFieldsDefaultsErrorCode != DSEnvelopeDefaultErrorCode.NO_ERROR) {
            return customFieldsDefaultsErrorCode
        }

        return DSEnvelopeDefaultErrorCode.NO_ERROR
    }

    @Throws(DSMCoreException::class)
    private fun hasValidRecipientDefaults(
        templateDefinition: DSTemplateDefinition, defaults: DSEnvelopeDefaults
    ): DSEnvelopeDefaultErrorCode {
        defaults.recipientDefaults?.let { recipientDefaults ->
            templateDefinition.recipients?.let { templateRecipients ->
                if (recipientDefaults.isNullOrEmpty() || templateRecipients.isNullOrEmpty()) {
                    return@let
                }

                if (recipientDefaults.size > templateRecipients.size) {
                    return DSEnvelopeDefaultErrorCode.TOO_MANY_RECIPIENTS
                }

                val context = DSMCore.getInstance().context
                var displayTemplateRecipientsScreen =
                    DSISharedPreferences(context).displayTemplateRecipientsScreen
                if (!displayTemplateRecipientsScreen) {
                    if (recipientDefaults.size != templateRecipients.size) {
                        return DSEnvelopeDefaultErrorCode.SOME_RECIPIENTS_ARE_MISSING
                    }
                }

                val recipientMap: MutableSet<String> = mutableSetOf()

                recipientDefaults.forEach { dsRecipientDefaults ->
                    val recipient = when (dsRecipientDefaults.recipientSelectorType) {
                        DSEnvelopeDefaultsUniqueRecipientSelectorType.RECIPIENT_ID -> {
                            dsRecipientDefaults.recipientId
                                ?: return DSEnvelopeDefaultErrorCode.RECIPIENT_ID_NOT_PROVIDED
                            getRecipientByRecipientId(templateDefinition, dsRecipientDefaults.recipientId)
                                ?: return DSEnvelopeDefaultErrorCode.NO_MATCH_ON_RECIPIENT_ID
                        }
                        DSEnvelopeDefaultsUniqueRecipientSelectorType.ROLE_NAME -> {
                            dsRecipientDefaults.recipientRoleName.takeUnless { it.isNullOrEmpty() }
                                ?: return DSEnvelopeDefaultErrorCode.RECIPIENT_ROLE_NAME_NOT_PROVIDED
                            getRecipientByRoleName(templateDefinition, dsRecipientDefaults.recipientRoleName)
                                ?: return DSEnvelopeDefaultErrorCode.NO_MATCH_ON_RECIPIENT_ROLE_NAME
                        }
                    }
                    val key = when (recipient.type) {
                        DSRecipientType.IN_PERSON_SIGNER -> {
                            dsRecipientDefaults.recipientEmail =
                                dsRecipientDefaults.recipientEmail.trim()
                            dsRecipientDefaults.inPersonSignerEmail =
                                dsRecipientDefaults.inPersonSignerEmail?.trim()
                            val inPersonSignerName = dsRecipientDefaults.inPersonSignerName
                            val inPersonSignerEmail = dsRecipientDefaults.inPersonSignerEmail
                            if (dsRecipientDefaults.recipientName.isEmpty()
                                || dsRecipientDefaults.recipientEmail.isEmpty() || !DSMUtils.isEmailValid(
                                    dsRecipientDefaults.recipientEmail
                                )
                                || inPersonSignerName.isNullOrEmpty() || !inPersonSignerEmail.isNullOrEmpty() && !DSMUtils.isEmailValid(
                                    dsRecipientDefaults.inPersonSignerEmail
                                )
                            ) return DSEnvelopeDefaultErrorCode.RECIPIENT_DETAILS_ARE_MISSING
                            "${dsRecipientDefaults.recipientEmail.lowercase(Locale.ENGLISH)}  ${dsRecipientDefaults.recipientName.lowercase(Locale.ENGLISH)} ${inPersonSignerName?.lowercase(Locale.ENGLISH)}"
                        }
                        else -> {
                            dsRecipientDefaults.recipientEmail =
                                dsRecipientDefaults.recipientEmail.trim()
                            if (dsRecipientDefaults.recipientName.isEmpty()
                                || dsRecipientDefaults.recipientEmail.isEmpty() || !DSMUtils.isEmailValid(
                                    dsRecipientDefaults.recipientEmail
                                )
                            ) return DSEnvelopeDefaultErrorCode.RECIPIENT_DETAILS_ARE_MISSING
                            "${dsRecipientDefaults.recipientEmail.lowercase(Locale.ENGLISH)}  ${dsRecipientDefaults.recipientName.lowercase(Locale.ENGLISH)}"
                        }
                    }
                    if (recipientMap.contains(key)) {
                        return DSEnvelopeDefaultErrorCode.DUPLICATE_RECIPIENTS
                    }

                    recipientMap.add(key)
                }
            }
        }

        return DSEnvelopeDefaultErrorCode.NO_ERROR
    }

    private fun hasValidTabDefaults(
        templateDefinition: DSTemplateDefinition,
        defaults: DSEnvelopeDefaults
    ): DSEnvelopeDefaultErrorCode {
        if (templateDefinition.recipients.isNullOrEmpty()) {
            return DSEnvelopeDefaultErrorCode.NO_ERROR
        }
        templateDefinition.recipients?.forEach { recipient ->
            if (recipient.tabs.isNullOrEmpty()) {
                return@forEach
            }

            recipient.tabs?.forEach { tab ->
                val isTabDefaultsNull = defaults.tabValueDefaults == null
                val isTabLabelNonExistent =
                    defaults.tabValueDefaults?.containsKey(tab.tabLabel) == false
                when (tab.type) {
                    DSTabType.FIRST_NAME,
                    DSTabType.LAST_NAME,
                    DSTabType.EMAIL_ADDRESS,
                    DSTabType.TEXT,
                    DSTabType.FULL_NAME,
                    DSTabType.COMPANY,
                    DSTabType.TITLE -> {
                        if ((tab.optional == false && tab.locked == true)
                            && (isTabDefaultsNull || isTabLabelNonExistent || TextUtils.isEmpty(
                                defaults.tabValueDefaults?.get(tab.tabLabel).toString()
                            ))
                        ) {
                            return DSEnvelopeDefaultErrorCode.MISSING_REQUIRED_READ_ONLY_TAB_DEFAULT
                        } else if (defaults.tabValueDefaults?.containsKey(tab.tabLabel) == true &&
                            defaults.tabValueDefaults?.get(tab.tabLabel)
                                .toString().length > TEXT_TAB_DEFAULT_MAX_CHARACTERS
                        ) {
                            return DSEnvelopeDefaultErrorCode.TEXT_FIELD_TOO_LONG
                        }
                        if (tab.type == DSTabType.EMAIL_ADDRESS) {
                            if (defaults.tabValueDefaults != null) {
                                if (defaults.tabValueDefaults?.containsKey(tab.tabLabel) == true) {
                                    if (!TextUtils.isEmpty(defaults.tabValueDefaults?.get(tab.tabLabel).toString())) {
                                        if (!DSMUtils.isEmailValid(defaults.tabValueDefaults?.get(tab.tabLabel).toString())) {
                                            return DSEnvelopeDefaultErrorCode.INVALID_EMAIL_ADDRESS_FORMAT
                                        }
                                    }
                                }
                            }
                        }
                    }
                    DSTabType.RADIO -> {
                        // Continue after verifying that radio group default value potentially exists, e.g. user doesn't send an invalid radio group item name
                        return@forEach
                    }
                    DSTabType.CHECKBOX -> {
                        if (defaults.tabValueDefaults?.containsKey(tab.tabLabel) == true) {
                            if (defaults.tabValueDefaults?.get(tab.tabLabel) !is Boolean) {
                                return DSEnvelopeDefaultErrorCode.INVALID_CHECKBOX_VALUE_TYPE
                            }
                        }
                    }
                    DSTabType.LIST -> {
                        if ((tab.optional == false && tab.locked == true)) {
                            if ((isTabDefaultsNull || isTabLabelNonExistent || TextUtils.isEmpty(
                                    defaults.tabValueDefaults?.get(tab.tabLabel).toString()
                                ))
                            ) {
                                return DSEnvelopeDefaultErrorCode.MISSING_REQUIRED_READ_ONLY_TAB_DEFAULT
                            }
                        }
                        if (!isTabDefaultsNull && !isTabLabelNonExistent) {
                            val listItems = tab.listItems
                            if (listItems.isNullOrEmpty()) {
                                return DSEnvelopeDefaultErrorCode.TEMPLATE_DROPDOWN_LIST_IS_EMPTY
                            }
                            if (listItems.none { it.text == defaults.tabValueDefaults?.get(tab.tabLabel) }) {
                                return DSEnvelopeDefaultErrorCode.UNMATCHED_DROPDOWN_VALUE
                            }
                        }
                    }
                    DSTabType.SIGNATURE,
                    DSTabType.INITIALS -> {
                        if (!isTabLabelNonExistent && !isTabDefaultsNull) {
                            return DSEnvelopeDefaultErrorCode.SIGNATURE_INITIALS_CANNOT_HAVE_A_DEFAULT
                        }
                    }
                    DSTabType.DATE_SIGNED -> {
                        if (!isTabLabelNonExistent && !isTabDefaultsNull) {
                            return DSEnvelopeDefaultErrorCode.DATE_SIGNED_CANNOT_HAVE_A_DEFAULT
                        }
                    }
                    else -> {
                        DSMLog.e(TAG, "Unable to validate unsupported tab type")
                        return DSEnvelopeDefaultErrorCode.UNSUPPORTED_TAB_TYPE
                    }
                }
            }
        }

        return if (!hasValidRadioGroupDefaults(
                templateDefinition.recipients,
                defaults.tabValueDefaults
            )
        ) {
            DSEnvelopeDefaultErrorCode.UNMATCHED_RADIO_GROUP_VALUE
        } else DSEnvelopeDefaultErrorCode.NO_ERROR
    }

    private fun hasValidCustomFieldDefaults(
        templateDefinition: DSTemplateDefinition,
        defaults: DSEnvelopeDefaults
    ): DSEnvelopeDefaultErrorCode {
        //Validating Text Custom Fields
        val templateTextCustomFields = templateDefinition.customFields?.textCustomFields
        if (!templateTextCustomFields.isNullOrEmpty()) {
            val textCustomFieldDefaults = defaults.customFields?.textCustomFields
            templateTextCustomFields.forEach { textCustomField ->
                if (textCustomField.required == true) {
                    if (isTextCustomFieldDefaultProvided(
                            textCustomField,
                            textCustomFieldDefaults
                        )
                    ) {
                        //No Validation needed.
                    } else {
                        //Required custom field default was not found.
                        return DSEnvelopeDefaultErrorCode.MISSING_REQUIRED_CUSTOM_FIELD
                    }
                }
            }
        }

        //Validating List Custom Fields
        val templateListCustomFields = templateDefinition.customFields?.listCustomFields
        val listCustomFieldDefaults = defaults.customFields?.listCustomFields
        if (!templateListCustomFields.isNullOrEmpty()) {
            templateListCustomFields.forEach { listCustomField ->
                //Validating existence of required custom field default value
                if (listCustomField.required == true) {
                    if (isListCustomFieldDefaultProvided(listCustomField, listCustomFieldDefaults)) {
                        //No Check needed.
                    } else {
                        //Required custom field default was not found.
                        return DSEnvelopeDefaultErrorCode.MISSING_REQUIRED_CUSTOM_FIELD
                    }
                }
            }
        }

        //Verifying the list custom field default value was from the list
        if (!listCustomFieldDefaults.isNullOrEmpty()) {
            listCustomFieldDefaults.forEach { listCustomField ->
                if (!isListCustomFieldDefaultFoundInList(listCustomField)) {
                    return DSEnvelopeDefaultErrorCode.UNMATCHED_LIST_CUSTOM_FIELD_VALUE
                }
            }
        }

        return DSEnvelopeDefaultErrorCode.NO_ERROR
    }

    private fun getRecipientByRecipientId(
        template: DSTemplateDefinition, recipientId: String?
    ): DSTemplateRecipient? {
        if (template.recipients.isNullOrEmpty()) {
            return null
        }

        template.recipients?.forEach { recipient ->
            if (recipient.recipientId == recipientId) return recipient
        }

        return null
    }

    private fun getRecipientByRoleName(
        template: DSTemplateDefinition, roleName: String?
    ): DSTemplateRecipient? {
        if (template.recipients.isNullOrEmpty()) {
            return null
        }

        template.recipients?.forEach { recipient ->
            if (recipient.roleName.equals(roleName, ignoreCase = true)) return recipient
        }

        return null
    }

    private fun isTextCustomFieldDefaultProvided(
        customField: DSTextCustomField, textDefaults: List<DSTextCustomField>?
    ): Boolean {
        if (textDefaults.isNullOrEmpty()) return false

        textDefaults.forEach { textDefault ->
            if (textDefault.fieldId == customField.fieldId) return textDefault.value.isNotEmpty()
        }

        return false
    }

    private fun isListCustomFieldDefaultProvided(
        customField: DSListCustomField, listDefaults: List<DSListCustomField>?
    ): Boolean {
        if (listDefaults.isNullOrEmpty()) return false

        listDefaults.forEach { textDefault ->
            if (textDefault.fieldId == customField.fieldId) return textDefault.value.isNotEmpty()
        }

        return false
    }

    private fun isListCustomFieldDefaultFoundInList(customField: DSListCustomField): Boolean {
        if (customField.listItems.isNullOrEmpty()) return false

        return customField.listItems?.contains(customField.value) == true
    }

    /**
     * Validates custom tab default values for tabs within a group, such as a radio group.
     *
     * @param templateRecipients Recipients for the template, as a list.
     * @param defaultTabs Tab defaults for the template, as a map.
     *
     * @return True if the values correspond to the tab groups; otherwise, false.
     */
    private fun hasValidRadioGroupDefaults(
        templateRecipients: List<DSTemplateRecipient>?,
        defaultTabs: Map<String, Any>?
    ): Boolean {
        val recipientTabsMap: MutableMap<String, MutableList<DSTab>> = mutableMapOf()

        if (!templateRecipients.isNullOrEmpty()) {
            // The value provided for the group must match one of the radio names provided in the tabs for the group.
            templateRecipients.forEach { recipient ->
                if (!recipient.tabs.isNullOrEmpty()) {
                    recipient.tabs?.forEach { tab ->
                        val groupName = tab.groupName

                        if (tab.type == DSTabType.RADIO) {
                            if (!groupName.isNullOrEmpty()) {
                                if (!recipientTabsMap.containsKey(groupName)) {
                                    recipientTabsMap[groupName] = mutableListOf()
                                }
                                recipientTabsMap[groupName]?.add(tab)
                            }
                        }
                    }
                }
            }
        }

        // Now that list of tabs in each group has been found, determine if the passed-in defaults are valid
        for ((key, value) in recipientTabsMap) {
            if (defaultTabs?.containsKey(key) == true) {
                val defaultTabValue = defaultTabs[key]

                if (defaultTabValue !is String) {
                    return false
                }

                if (value.filter { it.name == defaultTabs[key] }.isEmpty()) {
                    return false
                }
            }

            val tab: DSTab = value[0]

            if (tab.optional == false && tab.locked == true) {
                // corresponding default must exist in tabs
                if ((defaultTabs == null
                            || !defaultTabs.containsKey(key)
                            || TextUtils.isEmpty(defaultTabs[key].toString()))
                ) {
                    return false
                }
            }
        }

        return true
    }

    // Determines if the provided template recipients are duplicates
    fun isDuplicateRecipient(recipient1: DSRecipient, recipient2: DSRecipient): Boolean {
        var isEqualDuplicateRecipient = recipient1.routingOrder == recipient2.routingOrder
        isEqualDuplicateRecipient = isEqualDuplicateRecipient && if (recipient1.type == DSRecipientType.IN_PERSON_SIGNER &&
            recipient2.type == DSRecipientType.IN_PERSON_SIGNER) {
            recipient1.hostEmail.equals(recipient2.hostEmail, ignoreCase = true) &&
                    recipient1.signerName.equals(recipient2.signerName, ignoreCase = false)
        } else {
            recipient1.type != DSRecipientType.IN_PERSON_SIGNER &&
                    recipient2.type != DSRecipientType.IN_PERSON_SIGNER &&
                    recipient1.email.equals(recipient2.email, ignoreCase = true) &&
                    recipient1.signerName.equals(recipient2.signerName, ignoreCase = false)
        }
        return isEqualDuplicateRecipient
    }

    /**
     * Check if recipient tabs contain anchor tags
     *
     * @param template The fetched Template
     *
     * @return Boolean value of if any anchor tags exist via the template; by default false.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun containsAnchorTags(template: EnvelopeTemplate): Boolean {
        return template.recipients?.signers?.let { signers ->
            signers.any { signer ->
                val dsTabs: List<DSTab>? = BaseEnvelopeDto().buildTabsFromApi(signer.tabs, signer.status)
                dsTabs?.let { tabs ->
                    val totalTabCount = signer.totalTabCount
                    if (totalTabCount == null || tabs.size != totalTabCount.toInt()) {
                        val allTabsFiltered = tabs.filter { !TextUtils.isEmpty(it.anchorString) }
                        if (allTabsFiltered.isNotEmpty()) {
                            return true
                        } else {
                            return@any false
                        }
                    }
                }
                false
            }
        } == true || template.recipients?.inPersonSigners?.let { inPersonSigners ->
            inPersonSigners.any { signer ->
                val dsTabs: List<DSTab>? = BaseEnvelopeDto().buildTabsFromApi(signer.tabs, signer.status)
                dsTabs?.let { tabs ->
                    val totalTabCount = signer.totalTabCount
                    if (totalTabCount == null || tabs.size != totalTabCount.toInt()) {
                        val allTabsFiltered = tabs.filter { !TextUtils.isEmpty(it.anchorString) }
                        if (!allTabsFiltered.isEmpty()) {
                            return true
                        } else {
                            return@any false
                        }
                    }
                }
                false
            }
        } ?: false
    }
}
