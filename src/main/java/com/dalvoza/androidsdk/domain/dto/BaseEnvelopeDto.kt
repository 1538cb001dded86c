package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSStampType
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.ErrorDetails
import com.dalvoza.esign.model.Tabs
import java.util.Locale

/**
 * Converts eSignature API Tabs models into the SDK's DSTab list, one getter per tab category.
 */
open class BaseEnvelopeDto {

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun buildTabsFromApi(tabs: Tabs?, signerStatus: String? = null): List<DSTab>? {
        // A null Tabs gives null, while a Tabs with no entries gives an empty list, so callers can
        // tell the two apart.
        if (tabs != null) {
            // The result groups tabs by type in the order of the calls below. Reordering the calls
            // changes the order of the returned list.
            val tabsContainer: MutableList<DSTab> = arrayListOf()

            val signatureTabs = getSignatureTabs(tabs)
            if (signatureTabs.isNotEmpty()) {
                tabsContainer.addAll(signatureTabs)
            }

            val initialsTabs = getInitialsTabs(tabs)
            if (initialsTabs.isNotEmpty()) {
                tabsContainer.addAll(initialsTabs)
            }

            val textTabs = getTextTabs(tabs)
            if (textTabs.isNotEmpty()) {
                tabsContainer.addAll(textTabs)
            }

            val fullNameTabs = getFullNameTabs(tabs)
            if (fullNameTabs.isNotEmpty()) {
                tabsContainer.addAll(fullNameTabs)
            }

            val titleTabs = getTitleTabs(tabs)
            if (titleTabs.isNotEmpty()) {
                tabsContainer.addAll(titleTabs)
            }

            val dateSignedTabs = getDateSignedTabs(tabs)
            if (dateSignedTabs.isNotEmpty()) {
                tabsContainer.addAll(dateSignedTabs)
            }

            val checkboxTabs = getCheckboxTabs(tabs)
            if (checkboxTabs.isNotEmpty()) {
                tabsContainer.addAll(checkboxTabs)
            }

            val listTabs = getListTabs(tabs)
            if (listTabs.isNotEmpty()) {
                tabsContainer.addAll(listTabs)
            }

            val firstNameTabs = getFirstNameTabs(tabs)
            if (firstNameTabs.isNotEmpty()) {
                tabsContainer.addAll(firstNameTabs)
            }

            val lastNameTabs = getLastNameTabs(tabs)
            if (lastNameTabs.isNotEmpty()) {
                tabsContainer.addAll(lastNameTabs)
            }

            val emailAddressTabs = getEmailAddressTabs(tabs)
            if (emailAddressTabs.isNotEmpty()) {
                tabsContainer.addAll(emailAddressTabs)
            }

            val companyTabs = getCompanyTabs(tabs)
            if (companyTabs.isNotEmpty()) {
                tabsContainer.addAll(companyTabs)
            }

            val radioTabs = getRadioTabs(tabs)
            if (radioTabs.isNotEmpty()) {
                tabsContainer.addAll(radioTabs)
            }

            // Only these getters receive signerStatus; the earlier ones build their tabs without
            // it.
            val emailTabs = getEmailTabs(tabs, signerStatus)
            if (emailTabs.isNotEmpty()) {
                tabsContainer.addAll(emailTabs)
            }

            val approveTabs = getApproveTabs(tabs, signerStatus)
            if (approveTabs.isNotEmpty()) {
                tabsContainer.addAll(approveTabs)
            }

            val declineTabs = getDeclineTabs(tabs, signerStatus)
            if (declineTabs.isNotEmpty()) {
                tabsContainer.addAll(declineTabs)
            }

            val formulaTabs = getFormulaTabs(tabs, signerStatus)
            if (formulaTabs.isNotEmpty()) {
                tabsContainer.addAll(formulaTabs)
            }

            val envelopeIdTabs = getEnvelopeIdTabs(tabs, signerStatus)
            if (envelopeIdTabs.isNotEmpty()) {
                tabsContainer.addAll(envelopeIdTabs)
            }

            val noteTabs = getNoteTabs(tabs, signerStatus)
            if (noteTabs.isNotEmpty()) {
                tabsContainer.addAll(noteTabs)
            }

            val numberTabs = getNumberTabs(tabs, signerStatus)
            if (numberTabs.isNotEmpty()) {
                tabsContainer.addAll(numberTabs)
            }

            val signerAttachmentTabs = getSignerAttachmentTabs(tabs, signerStatus)
            if (signerAttachmentTabs.isNotEmpty()) {
                tabsContainer.addAll(signerAttachmentTabs)
            }

            val ssnTabs = getSSNTabs(tabs, signerStatus)
            if (ssnTabs.isNotEmpty()) {
                tabsContainer.addAll(ssnTabs)
            }

            val zipTabs = getZipTabs(tabs, signerStatus)
            if (zipTabs.isNotEmpty()) {
                tabsContainer.addAll(zipTabs)
            }

            val tabGroupTabs = getTabGroupTabs(tabs)
            if (tabGroupTabs.isNotEmpty()) {
                tabsContainer.addAll(tabGroupTabs)
            }

            return tabsContainer
        }
        return null
    }

    /**
     * Returns null only when no error details exist.
     */
    private fun getErrorString(errorDetails: ErrorDetails?): String? {
        return errorDetails?.let {
            it.errorCode + " " + it.message
        }
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getSignatureTabs(envelopeRecipientTabs: Tabs): MutableList<DSTab> {
        val signatureTabs: MutableList<DSTab> = arrayListOf()

        envelopeRecipientTabs.signHereTabs?.let { signatureList ->
            for (signatureTab in signatureList) {
                // Stamp Type
                val stampType: DSStampType
                stampType = if (signatureTab.stampType != null) {
                    // valueOf matches constant names exactly, so the API string is upper-cased
                    // with a fixed locale. Without Locale.ENGLISH, a default locale such as
                    // Turkish maps "i" to a dotted capital and the lookup fails. An unknown stamp
                    // type string makes valueOf throw IllegalArgumentException, which aborts the
                    // whole list.
                    DSStampType.valueOf(signatureTab.stampType.uppercase(Locale.ENGLISH))
                } else {
                    DSStampType.SIGNATURE // by default is SIGNATURE type
                }
                // The API model carries numbers as strings. Every toInt below throws
                // NumberFormatException on non-integer text such as "12.5", so one malformed field
                // fails the entire conversion. Page number falls back to 1 and optional to false
                // when absent.
                signatureTabs += DSTab.Builder()
                    .documentId(signatureTab.documentId)
                    .recipientId(signatureTab.recipientId)
                    .type(DSTabType.SIGNATURE)
                    .tabLabel(signatureTab.tabLabel ?: "")
                    .name(signatureTab.name ?: "")
                    .pageNumber(signatureTab.pageNumber?.toInt() ?: 1)
                    .optional(signatureTab.optional?.toBoolean() ?: false) // to return non-null field
                    .apply {
                        // Optional geometry and anchor fields are set only when present, leaving
                        // the builder's own values otherwise.
                        signatureTab.xPosition?.run { xPosition(toInt()) }
                    }
                    .apply {
                        signatureTab.yPosition?.run { yPosition(toInt()) }
                    }
                    .apply {
                        signatureTab.height?.run {
                            height(toInt())
                        }
                    }
                    .apply {
                        signatureTab.width?.run {
                            width(toInt())
                        }
                    }
                    .apply {
                        signatureTab.anchorString?.run { anchorString(this) }
                    }
                    .apply {
                        signatureTab.anchorUnits?.run { anchorUnits(this) }
                    }
                    .apply {
                        signatureTab.anchorXOffset?.run { anchorXOffset(toInt()) }
                    }
                    .apply {
                        signatureTab.anchorYOffset?.run { anchorYOffset(toInt()) }
                    }
                    .apply {
                        signatureTab.anchorIgnoreIfNotPresent?.run {
                            anchorIgnoreIfNotPresent(toBoolean())
                        }
                    }
                    .apply {
                        signatureTab.anchorCaseSensitive?.run {
                            anchorCaseSensitive(toBoolean())
                        }
                    }
                    .apply { // add Tab Group Labels
                        val listTabGroupLabels = signatureTab.tabGroupLabels
                        if (listTabGroupLabels != null) {
                            if (listTabGroupLabels.isNotEmpty()) {
                                // Only the first tab group label is kept; any further labels are
                                // dropped.
                                tabGroupLabel(listTabGroupLabels[0])
                            }
                        }
                    }
                    .apply { // tab Label
                        // When the label is null, the empty string set earlier in the chain stays
                        // in place.
                        signatureTab.tabLabel?.let {
                            tabLabel(it)
                        }
                    }
                    .apply {
                        signatureTab.tooltip?.let {
                            tooltip(it)
                        }
                    }
                    .apply {
                        signatureTab.conditionalParentLabel?.let {
                            conditionalParentLabel(it)
                        }
                    }
                    .apply {
                        signatureTab.conditionalParentValue?.let {
                            conditionalParentValue(it)
                        }
                    }
                    .build()
                    .apply {
                        // These four values are assigned on the built DSTab rather than through
                        // the builder. The scale value stays null when the API omits it.
                        tabId = signatureTab.tabId
                        this.dsStampType = stampType
                        this.scaleValue = signatureTab.scaleValue?.toFloat()
                        // Combines code and message with a space, e.g. errorCode "E1" and message
                        // "bad tab" give "E1 bad tab". A null part of a non-null ErrorDetails
                        // becomes the text "null" through Kotlin string concatenation.
                        this.errorDetails = getErrorString(signatureTab.errorDetails)
                    }
            }
        }

        return signatureTabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getInitialsTabs(envelopeRecipientTabs: Tabs): MutableList<DSTab> {
        val initialsTabs: MutableList<DSTab> = arrayListOf()

        envelopeRecipientTabs.initialHereTabs?.let { initialsList ->
            for (initialsTab in initialsList) {
                initialsTabs += DSTab.Builder()
                    .documentId(initialsTab.documentId)
                    .recipientId(initialsTab.recipientId)
                    .type(DSTabType.INITIALS)
                    .tabLabel(initialsTab.tabLabel ?: "")
                    .name(initialsTab.name ?: "")
                    .pageNumber(initialsTab.pageNumber?.toInt() ?: 1)
                    .optional(initialsTab.optional?.toBoolean() ?: false) // to return non-null field
                    .apply {
                        initialsTab.xPosition?.run { xPosition(toInt()) }
                    }
                    .apply {
                        initialsTab.yPosition?.run { yPosition(toInt()) }
                    }
                    .apply {
                        initialsTab.height?.run { height(toInt()) }
                    }
                    .apply {
                        initialsTab.width?.run { width(toInt()) }
                    }
                    .apply {
                        initialsTab.anchorString?.run { anchorString(this) }
                    }
                    .apply {
                        initialsTab.anchorUnits?.run { anchorUnits(this) }
                    }
                    .apply {
                        initialsTab.anchorXOffset?.run { anchorXOffset(toInt()) }
                    }
                    .apply {
                        initialsTab.anchorYOffset?.run { anchorYOffset(toInt()) }
                    }
                    .apply {
                        initialsTab.anchorIgnoreIfNotPresent?.run {
                            anchorIgnoreIfNotPresent(toBoolean())
                        }
                    }
                    .apply {
                        initialsTab.anchorCaseSensitive?.run {
                            anchorCaseSensitive(toBoolean())
                        }
                    }
                    .apply { // add Tab Group Labels
                        val listTabGroupLabels = initialsTab.tabGroupLabels
                        if (listTabGroupLabels != null) {
                            if (listTabGroupLabels.isNotEmpty()) {
                                tabGroupLabel(listTabGroupLabels[0])
                            }
                        }
                    }
                    .apply { // tab Label
                        initialsTab.tabLabel?.let {
                            tabLabel(it)
                        }
                    }
                    .apply {
                        initialsTab.tooltip?.let {
                            tooltip(it)
                        }
                    }
                    .apply {
                        initialsTab.conditionalParentLabel?.let {
                            conditionalParentLabel(it)
                        }
                    }
                    .apply {
                        initialsTab.conditionalParentValue?.let {
                            conditionalParentValue(it)
                        }
                    }
                    .build()
                    .apply {
                        // Unlike signature tabs, no stamp type is assigned here.
                        tabId = initialsTab.tabId
                        scaleValue = initialsTab.scaleValue?.toFloat()
                        errorDetails = getErrorString(initialsTab.errorDetails)
                    }
            }
        }

        return initialsTabs
    }

}
