/*
 * Converts the per-recipient Tabs object of the esign model into one flat list of DSTab objects.
 * buildTabsFromApi calls one converter per tab kind in a fixed order and joins their lists. Each
 * converter walks its source list, copies the layout, anchor, grouping and conditional fields onto
 * a DSTab.Builder only when they are non-null, builds the tab, and then sets tabId and an error
 * string on the built object. The converters for email, approve, decline, formula, envelope ID,
 * note, number, signer attachment, SSN and zip tabs also take the recipient status, and return an
 * empty list when it equals the COMPLETED status value. The class holds no fields, so each
 * converter depends only on its arguments and can be called alone or in any order.
 */
package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSStampType
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.ErrorDetails
import com.dalvoza.esign.model.Tabs
import java.util.Locale
import com.dalvoza.esign.model.FullName
import com.dalvoza.esign.model.Checkbox
import com.dalvoza.esign.model.DateSigned
import com.dalvoza.androidsdk.dsmodels.DSTabListItem
import com.dalvoza.esign.model.FirstName
import com.dalvoza.esign.model.ListItem
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.RadioGroup
import com.dalvoza.esign.model.Note

/**
 * Open so that subclasses can reuse the converters; the public ones can also be called one at a
 * time to get a single tab kind, while the private ones are reachable only through
 * buildTabsFromApi.
 */
open class BaseEnvelopeDto {
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun buildTabsFromApi(tabs: Tabs?, signerStatus: String? = null): List<DSTab>? {
        // Null and empty input are kept apart on purpose: callers can tell "no tabs object" (null)
        // from "tabs object with nothing in it" (empty list).
        if (tabs != null) {
            val tabsContainer: MutableList<DSTab> = arrayListOf()

            // The append order fixes the order of the result: signature, initials, text, full
            // name, title, date signed, checkbox, list, first name, last name, email address,
            // company, radio, email, approve, decline, formula, envelope ID, note, number, signer
            // attachment, SSN, zip, then tab group. Inside each kind, the source list order is
            // kept. Code that indexes into the result depends on this order.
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

            // From here on signerStatus is forwarded. When it equals
            // RecipientStatus.COMPLETED.recipientStatus, this and the following status-aware
            // converters return empty lists. A null status never suppresses anything. For example,
            // a completed signer with two note tabs and one zip tab gets neither of them in the
            // result.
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

            // Tab groups come last and take no status, so they are included even for a completed
            // signer, as are all kinds appended before the email tabs.
            val tabGroupTabs = getTabGroupTabs(tabs)
            if (tabGroupTabs.isNotEmpty()) {
                tabsContainer.addAll(tabGroupTabs)
            }

            // The list is a fresh ArrayList built for this call, so the caller may mutate it
            // without affecting later calls.
            return tabsContainer
        }
        return null
    }

    /**
     * Formats an ErrorDetails as errorCode, one space, then message. For example, code "E1" and
     * message "Bad tab" give "E1 Bad tab". A null errorDetails yields null, so tabs without errors
     * keep a null errorDetails string. Every converter below uses this for its built tabs.
     */
    private fun getErrorString(errorDetails: ErrorDetails?): String? {
        return errorDetails?.let {
            it.errorCode + " " + it.message
        }
    }

    /**
     * Converts signHereTabs into SIGNATURE tabs and adds two extras the other converters do not
     * set: a stamp type and a scale value. A null signHereTabs list gives an empty list.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getSignatureTabs(envelopeRecipientTabs: Tabs): MutableList<DSTab> {
        val signatureTabs: MutableList<DSTab> = arrayListOf()

        // The let block runs only when the list is non-null; otherwise the empty list from above
        // is returned unchanged.
        envelopeRecipientTabs.signHereTabs?.let { signatureList ->
            for (signatureTab in signatureList) {
                // Stamp Type
                val stampType: DSStampType
                // The stamp type text is upper-cased with Locale.ENGLISH before the enum lookup,
                // so "signature" becomes "SIGNATURE". A fixed locale keeps the case mapping the
                // same on every device. valueOf throws IllegalArgumentException for text that
                // names no DSStampType constant, which aborts the whole conversion.
                stampType = if (signatureTab.stampType != null) {
                    DSStampType.valueOf(signatureTab.stampType.uppercase(Locale.ENGLISH))
                } else {
                    // A missing stampType falls back to SIGNATURE, so dsStampType is never null on
                    // tabs built here.
                    DSStampType.SIGNATURE // by default is SIGNATURE type
                }
                // Required builder inputs get fallbacks: tabLabel and name become "", pageNumber
                // becomes 1, and optional becomes false. Optional is read from the tab's own
                // optional text ("true" in any case gives true, anything else false), not from a
                // required field as in the text, company and checkbox converters.
                signatureTabs += DSTab.Builder()
                    .documentId(signatureTab.documentId)
                    .recipientId(signatureTab.recipientId)
                    .type(DSTabType.SIGNATURE)
                    .tabLabel(signatureTab.tabLabel ?: "")
                    .name(signatureTab.name ?: "")
                    .pageNumber(signatureTab.pageNumber?.toInt() ?: 1)
                    .optional(signatureTab.optional?.toBoolean() ?: false) // to return non-null field
                    .apply {
                        // Each coordinate is set only when present, so the builder keeps its own
                        // default for absent ones. toInt needs plain integer text: "120" gives
                        // 120, while "120.5" throws NumberFormatException.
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
                        // Anchor string and units are copied as text unchanged. The offsets below
                        // go through toInt and the flags through toBoolean, the same way as the
                        // positions.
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
                        // Only the first tab group label is kept. For example, ["groupA",
                        // "groupB"] yields tabGroupLabel "groupA"; a null or empty list leaves it
                        // unset.
                        val listTabGroupLabels = signatureTab.tabGroupLabels
                        if (listTabGroupLabels != null) {
                            if (listTabGroupLabels.isNotEmpty()) {
                                tabGroupLabel(listTabGroupLabels[0])
                            }
                        }
                    }
                    .apply { // tab Label
                        // When tabLabel is non-null, this passes the same value already given
                        // above with the "" fallback, so the final label is unchanged.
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
                        // tabId, dsStampType, scaleValue and errorDetails are set on the built
                        // DSTab, not on the builder, so these DSTab properties must stay mutable
                        // for this code to compile.
                        tabId = signatureTab.tabId
                        this.dsStampType = stampType
                        // scaleValue is parsed with toFloat: "1.5" gives 1.5f, null stays null,
                        // and non-numeric text throws NumberFormatException.
                        this.scaleValue = signatureTab.scaleValue?.toFloat()
                        this.errorDetails = getErrorString(signatureTab.errorDetails)
                    }
            }
        }

        return signatureTabs
    }

    /**
     * Converts initialHereTabs into INITIALS tabs. It follows the same rules as getSignatureTabs,
     * including optional read directly from the tab and scaleValue parsed as a float, but it sets
     * no stamp type.
     */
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
                        // Post-build fields: scaleValue can be null here, unlike dsStampType in
                        // the signature converter, which always gets a value.
                        tabId = initialsTab.tabId
                        scaleValue = initialsTab.scaleValue?.toFloat()
                        errorDetails = getErrorString(initialsTab.errorDetails)
                    }
            }
        }

        return initialsTabs
    }

    /*
     * Converts the text and full-name tab lists of a recipient's tabs into DSTab objects.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getTextTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts only textTabs into TEXT tabs; full-name tabs are handled by getFullNameTabs.
        // Besides the shared fields, it also carries locked, value, maxLength, disableAutoSize and
        // font settings.
        val tabs = ArrayList<DSTab>()

        envelopeRecipientTabs.textTabs?.let { textTabs ->
            for (textTab in textTabs) {
                // Optional is the inverse of required: "true" gives false, "false" gives true, and
                // text that is not "true" in any case (for example "yes") also gives true. A null
                // required stays null here and then becomes false through the fallback below.
                val isOptional =
                    if (textTab.required != null) textTab.required?.toBoolean() == false
                    else null
                // locked falls back to false and value to "", so a text tab without a value
                // reaches the builder with an empty string rather than null.
                val tabBuilder = DSTab.Builder()
                    .documentId(textTab.documentId)
                    .recipientId(textTab.recipientId)
                    .type(DSTabType.TEXT)
                    .tabLabel(textTab.tabLabel ?: "")
                    .name(textTab.name ?: "")
                    .pageNumber(textTab.pageNumber?.toInt() ?: 1)
                    .optional(isOptional ?: false)
                    .locked(textTab.locked?.toBoolean() ?: false)
                    .value(textTab.value ?: "")

                // The let only guards against null. Inside it, the property is read again instead
                // of using the lambda argument; smart casting on the stable property makes the
                // non-null toInt call compile.
                textTab.xPosition?.let {
                    tabBuilder.xPosition(textTab.xPosition.toInt())
                }
                textTab.yPosition?.let {
                    tabBuilder.yPosition(textTab.yPosition.toInt())
                }
                textTab.height?.let {
                    tabBuilder.height(textTab.height.toInt())
                }
                textTab.width?.let {
                    tabBuilder.width(textTab.width.toInt())
                }
                textTab.anchorString?.let {
                    tabBuilder.anchorString(textTab.anchorString)
                }
                textTab.anchorUnits?.let {
                    tabBuilder.anchorUnits(textTab.anchorUnits)
                }
                textTab.anchorXOffset?.let {
                    tabBuilder.anchorXOffset(textTab.anchorXOffset.toInt())
                }
                textTab.anchorYOffset?.let {
                    tabBuilder.anchorYOffset(textTab.anchorYOffset.toInt())
                }
                textTab.anchorIgnoreIfNotPresent?.let {
                    tabBuilder.anchorIgnoreIfNotPresent(textTab.anchorIgnoreIfNotPresent.toBoolean())
                }
                textTab.anchorCaseSensitive?.let {
                    tabBuilder.anchorCaseSensitive(textTab.anchorCaseSensitive.toBoolean())
                }
                // A list that is present but empty is skipped by the isNotEmpty check, so reading
                // index 0 never goes past the end.
                textTab.tabGroupLabels?.let {
                    if (textTab.tabGroupLabels.isNotEmpty()) {
                        tabBuilder.tabGroupLabel(textTab.tabGroupLabels[0])
                    }
                }
                textTab.tabLabel?.let {
                    tabBuilder.tabLabel(textTab.tabLabel)
                }
                textTab.tooltip?.let {
                    tabBuilder.tooltip(textTab.tooltip)
                }
                textTab.conditionalParentLabel?.let {
                    tabBuilder.conditionalParentLabel(textTab.conditionalParentLabel)
                }
                textTab.conditionalParentValue?.let {
                    tabBuilder.conditionalParentValue(textTab.conditionalParentValue)
                }

                // maxLength is parsed with toInt and disableAutoSize with toBoolean, and both stay
                // null when absent. font, fontColor and fontSize are copied as they come, without
                // conversion.
                val dsTab = tabBuilder.build()
                dsTab.tabId = textTab.tabId
                dsTab.maxLength = textTab.maxLength?.toInt()
                dsTab.disableAutoSize = textTab.disableAutoSize?.toBoolean()
                dsTab.font = textTab.font
                dsTab.fontColor = textTab.fontColor
                dsTab.fontSize = textTab.fontSize
                dsTab.errorDetails = getErrorString(textTab.errorDetails)
                tabs.add(dsTab)
            }
        }
        return tabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getFullNameTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts fullNameTabs into FULL_NAME tabs. Unlike the text converter, it sets neither
        // optional nor locked, so both keep whatever default DSTab.Builder has.
        val tabs = ArrayList<DSTab>()

        envelopeRecipientTabs.fullNameTabs?.let { fullNameTabs ->
            for (fullNameTab: FullName in fullNameTabs) {
                val tabBuilder = DSTab.Builder()
                    .documentId(fullNameTab.documentId)
                    .recipientId(fullNameTab.recipientId)
                    .type(DSTabType.FULL_NAME)
                    .tabLabel(fullNameTab.tabLabel ?: "")
                    .name(fullNameTab.name ?: "")
                    .pageNumber(fullNameTab.pageNumber?.toInt() ?: 1)
                    .value(fullNameTab.value ?: "")

                fullNameTab.xPosition?.let {
                    tabBuilder.xPosition(fullNameTab.xPosition.toInt())
                }
                fullNameTab.yPosition?.let {
                    tabBuilder.yPosition(fullNameTab.yPosition.toInt())
                }
                fullNameTab.height?.let {
                    tabBuilder.height(fullNameTab.height.toInt())
                }
                fullNameTab.width?.let {
                    tabBuilder.width(fullNameTab.width.toInt())
                }
                fullNameTab.anchorString?.let {
                    tabBuilder.anchorString(fullNameTab.anchorString)
                }
                fullNameTab.anchorUnits?.let {
                    tabBuilder.anchorUnits(fullNameTab.anchorUnits)
                }
                fullNameTab.anchorXOffset?.let {
                    tabBuilder.anchorXOffset(fullNameTab.anchorXOffset.toInt())
                }
                fullNameTab.anchorYOffset?.let {
                    tabBuilder.anchorYOffset(fullNameTab.anchorYOffset.toInt())
                }
                fullNameTab.anchorIgnoreIfNotPresent?.let {
                    tabBuilder.anchorIgnoreIfNotPresent(fullNameTab.anchorIgnoreIfNotPresent.toBoolean())
                }
                fullNameTab.anchorCaseSensitive?.let {
                    tabBuilder.anchorCaseSensitive(fullNameTab.anchorCaseSensitive.toBoolean())
                }
                fullNameTab.tabGroupLabels?.let {
                    if (fullNameTab.tabGroupLabels.isNotEmpty()) {
                        tabBuilder.tabGroupLabel(fullNameTab.tabGroupLabels[0])
                    }
                }
                fullNameTab.tabLabel?.let {
                    tabBuilder.tabLabel(fullNameTab.tabLabel)
                }
                fullNameTab.tooltip?.let {
                    tabBuilder.tooltip(fullNameTab.tooltip)
                }
                fullNameTab.conditionalParentLabel?.let {
                    tabBuilder.conditionalParentLabel(fullNameTab.conditionalParentLabel)
                }
                fullNameTab.conditionalParentValue?.let {
                    tabBuilder.conditionalParentValue(fullNameTab.conditionalParentValue)
                }

                // Only tabId and errorDetails are added after build; full-name tabs carry no font
                // or length settings.
                val dsTab = tabBuilder.build()
                dsTab.tabId = fullNameTab.tabId
                dsTab.errorDetails = getErrorString(fullNameTab.errorDetails)
                tabs.add(dsTab)
            }
        }
        return tabs
    }

    /*
     * Maps tab lists from the eSignature REST model into DSTab objects. Each converter handles one tab
     * type and fills the same set of fields.
     */
    // Converts the company tabs of a recipient's tabs into DSTab objects.
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getCompanyTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts companyTabs into COMPANY tabs, using the same optional, locked and value
        // handling as the text converter, but with Java parsing calls instead of Kotlin
        // extensions.
        val companyDs = ArrayList<DSTab>()
        val companyTabs = envelopeRecipientTabs.companyTabs
        if (companyTabs != null) {
            for (companyTab in companyTabs) {
                // Despite its name, this variable holds the optional flag: required "true" stores
                // false and "false" stores true. It is null when required is absent, and becomes
                // false through the fallback in the builder call.
                var required: Boolean? = null
                if (companyTab.required != null) required = !companyTab.required.toBoolean()
                // Integer.parseInt and Boolean.parseBoolean act like toInt and toBoolean here:
                // parseInt throws NumberFormatException on text such as "1.0", and parseBoolean is
                // true only for "true" in any case.
                val companyDsTabBuilder = DSTab.Builder()
                        .documentId(companyTab.documentId)
                        .recipientId(companyTab.recipientId)
                        .type(DSTabType.COMPANY)
                        .tabLabel(companyTab.tabLabel ?: "")
                        .name(companyTab.name ?: "")
                        .pageNumber(if (companyTab.pageNumber != null) Integer.parseInt(companyTab.pageNumber) else 1)
                        .optional(required ?: false)
                        .locked(if (companyTab.locked != null) java.lang.Boolean.parseBoolean(companyTab.locked) else false)
                        .value(companyTab.value ?: "")
                // Each of these optional fields is copied only when non-null, leaving the
                // builder's default otherwise; the order of these setter calls does not affect the
                // result.
                if (companyTab.xPosition != null) companyDsTabBuilder.xPosition(Integer.parseInt(companyTab.xPosition))
                if (companyTab.yPosition != null) companyDsTabBuilder.yPosition(Integer.parseInt(companyTab.yPosition))
                if (companyTab.height != null) companyDsTabBuilder.height(Integer.parseInt(companyTab.height))
                if (companyTab.width != null) companyDsTabBuilder.width(Integer.parseInt(companyTab.width))
                if (companyTab.anchorString != null) companyDsTabBuilder.anchorString(companyTab.anchorString)
                if (companyTab.anchorUnits != null) companyDsTabBuilder.anchorUnits(companyTab.anchorUnits)
                if (companyTab.anchorXOffset != null) companyDsTabBuilder.anchorXOffset(Integer.parseInt(companyTab.anchorXOffset))
                if (companyTab.anchorYOffset != null) companyDsTabBuilder.anchorYOffset(Integer.parseInt(companyTab.anchorYOffset))
                if (companyTab.anchorIgnoreIfNotPresent != null) companyDsTabBuilder.anchorIgnoreIfNotPresent(java.lang.Boolean.parseBoolean(companyTab.anchorIgnoreIfNotPresent))
                if (companyTab.anchorCaseSensitive != null) companyDsTabBuilder.anchorCaseSensitive(java.lang.Boolean.parseBoolean(companyTab.anchorCaseSensitive))
                // The null check runs before isEmpty, so a missing label list never dereferences
                // null.
                if (companyTab.tabGroupLabels != null && !companyTab.tabGroupLabels.isEmpty()) companyDsTabBuilder.tabGroupLabel(companyTab.tabGroupLabels[0])
                if (companyTab.tabLabel != null) companyDsTabBuilder.tabLabel(companyTab.tabLabel)
                if (companyTab.tooltip != null) companyDsTabBuilder.tooltip(companyTab.tooltip)
                if (companyTab.conditionalParentLabel != null) companyDsTabBuilder.conditionalParentLabel(companyTab.conditionalParentLabel)
                if (companyTab.conditionalParentValue != null) companyDsTabBuilder.conditionalParentValue(companyTab.conditionalParentValue)
                val companyDsTab = companyDsTabBuilder.build()

                // The company model's tabId and formatted errorDetails are attached after build,
                // the same as in the other converters.
                companyDsTab.tabId = companyTab.tabId
                companyDsTab.errorDetails = getErrorString(companyTab.errorDetails)
                companyDs.add(companyDsTab)

            }
        }
        return companyDs
    }

    // Converts the title tabs of a recipient's tabs into DSTab objects.
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getTitleTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts titleTabs into TITLE tabs, with exactly the field handling of getCompanyTabs,
        // including the inverted required flag stored as optional.
        val titleDs = ArrayList<DSTab>()
        val titleTabs = envelopeRecipientTabs.titleTabs
        if (titleTabs != null) {
            for (titleTab in titleTabs) {
                var required: Boolean? = null
                // Example: required "TRUE" gives toBoolean true, which stores optional false. An
                // absent required leaves null, which becomes false through the fallback in the
                // builder call.
                if (titleTab.required != null) required = !titleTab.required.toBoolean()
                val titleDsTabBuilder = DSTab.Builder()
                        .documentId(titleTab.documentId)
                        .recipientId(titleTab.recipientId)
                        .type(DSTabType.TITLE)
                        .tabLabel(titleTab.tabLabel ?: "")
                        .name(titleTab.name ?: "")
                        .pageNumber(if (titleTab.pageNumber != null) Integer.parseInt(titleTab.pageNumber) else 1)
                        .optional(required ?: false)
                        .locked(if (titleTab.locked != null) java.lang.Boolean.parseBoolean(titleTab.locked) else false)
                        .value(titleTab.value ?: "")
                if (titleTab.xPosition != null) titleDsTabBuilder.xPosition(Integer.parseInt(titleTab.xPosition))
                if (titleTab.yPosition != null) titleDsTabBuilder.yPosition(Integer.parseInt(titleTab.yPosition))
                if (titleTab.height != null) titleDsTabBuilder.height(Integer.parseInt(titleTab.height))
                if (titleTab.width != null) titleDsTabBuilder.width(Integer.parseInt(titleTab.width))
                if (titleTab.anchorString != null) titleDsTabBuilder.anchorString(titleTab.anchorString)
                if (titleTab.anchorUnits != null) titleDsTabBuilder.anchorUnits(titleTab.anchorUnits)
                if (titleTab.anchorXOffset != null) titleDsTabBuilder.anchorXOffset(Integer.parseInt(titleTab.anchorXOffset))
                if (titleTab.anchorYOffset != null) titleDsTabBuilder.anchorYOffset(Integer.parseInt(titleTab.anchorYOffset))
                if (titleTab.anchorIgnoreIfNotPresent != null) titleDsTabBuilder.anchorIgnoreIfNotPresent(java.lang.Boolean.parseBoolean(titleTab.anchorIgnoreIfNotPresent))
                if (titleTab.anchorCaseSensitive != null) titleDsTabBuilder.anchorCaseSensitive(java.lang.Boolean.parseBoolean(titleTab.anchorCaseSensitive))
                if (titleTab.tabGroupLabels != null && !titleTab.tabGroupLabels.isEmpty()) titleDsTabBuilder.tabGroupLabel(titleTab.tabGroupLabels[0])
                if (titleTab.tabLabel != null) titleDsTabBuilder.tabLabel(titleTab.tabLabel)
                if (titleTab.tooltip != null) titleDsTabBuilder.tooltip(titleTab.tooltip)
                if (titleTab.conditionalParentLabel != null) titleDsTabBuilder.conditionalParentLabel(titleTab.conditionalParentLabel)
                if (titleTab.conditionalParentValue != null) titleDsTabBuilder.conditionalParentValue(titleTab.conditionalParentValue)
                val titleDsTab = titleDsTabBuilder.build()

                // Title tabs add only tabId and errorDetails after build.
                titleDsTab.tabId = titleTab.tabId
                titleDsTab.errorDetails = getErrorString(titleTab.errorDetails)
                titleDs.add(titleDsTab)
            }
        }
        return titleDs
    }

    /*
     * Open base class whose methods turn the recipient Tabs model into DSTab lists, one list per tab
     * kind.
     */
    // Converts the recipient's date-signed tabs into DSTab objects
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getDateSignedTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts dateSignedTabs into DATE_SIGNED tabs. It carries value and font settings, but
        // sets no optional or locked flag.
        val dateSignedTabs: MutableList<DSTab> = ArrayList()

        // An early return replaces the null-safe let used elsewhere; the result is the same empty
        // list when the source list is absent.
        if (envelopeRecipientTabs.dateSignedTabs == null) {
            return dateSignedTabs
        }

        for (dateSigned: DateSigned in envelopeRecipientTabs.dateSignedTabs) {
            // Builder defaults: label and name become "", page 1, and value "". A date-signed tab
            // without a value therefore reaches the builder with an empty string.
            val tabBuilder: DSTab.Builder =
                DSTab.Builder().documentId(dateSigned.documentId)
                    .recipientId(dateSigned.recipientId).type(DSTabType.DATE_SIGNED)
                    .tabLabel(dateSigned.tabLabel ?: "").name(dateSigned.name ?: "")
                    .pageNumber(if (dateSigned.pageNumber != null) dateSigned.pageNumber.toInt() else 1)
                    .value(dateSigned.value ?: "")
            if (dateSigned.xPosition != null) {
                tabBuilder.xPosition(
                    dateSigned.xPosition.toInt()
                )
            }
            if (dateSigned.yPosition != null) {
                tabBuilder.yPosition(
                    dateSigned.yPosition.toInt()
                )
            }
            if (dateSigned.height != null) {
                tabBuilder.height(
                    dateSigned.height.toInt()
                )
            }
            if (dateSigned.width != null) {
                tabBuilder.width(
                    dateSigned.width.toInt()
                )
            }

            if (dateSigned.anchorString != null) {
                tabBuilder.anchorString(dateSigned.anchorString)
            }
            if (dateSigned.anchorUnits != null) {
                tabBuilder.anchorUnits(dateSigned.anchorUnits)
            }
            if (dateSigned.anchorXOffset != null) {
                tabBuilder.anchorXOffset(
                    dateSigned.anchorXOffset.toInt()
                )
            }
            if (dateSigned.anchorYOffset != null) {
                tabBuilder.anchorYOffset(
                    dateSigned.anchorYOffset.toInt()
                )
            }
            if (dateSigned.anchorIgnoreIfNotPresent != null) {
                tabBuilder.anchorIgnoreIfNotPresent(
                    dateSigned.anchorIgnoreIfNotPresent.toBoolean()
                )
            }
            if (dateSigned.anchorCaseSensitive != null) {
                tabBuilder.anchorCaseSensitive(
                    dateSigned.anchorCaseSensitive.toBoolean()
                )
            }
            if (dateSigned.tabGroupLabels != null && !dateSigned.tabGroupLabels.isEmpty()) {
                tabBuilder.tabGroupLabel(dateSigned.tabGroupLabels[0])
            }
            if (dateSigned.tabLabel != null) {
                tabBuilder.tabLabel(dateSigned.tabLabel)
            }
            if (dateSigned.tooltip != null) {
                tabBuilder.tooltip(dateSigned.tooltip)
            }
            if (dateSigned.conditionalParentLabel != null) {
                tabBuilder.conditionalParentLabel(dateSigned.conditionalParentLabel)
            }
            if (dateSigned.conditionalParentValue != null) {
                tabBuilder.conditionalParentValue(dateSigned.conditionalParentValue)
            }

            // Font, font color and font size are copied after build as they come, the same as in
            // getTextTabs; date-signed tabs get no maxLength or auto-size setting.
            val dsTab: DSTab = tabBuilder.build()
            dsTab.tabId = dateSigned.tabId
            dsTab.font = dateSigned.font
            dsTab.fontColor = dateSigned.fontColor
            dsTab.fontSize = dateSigned.fontSize
            dsTab.errorDetails = getErrorString(dateSigned.errorDetails)
            dateSignedTabs.add(dsTab)
        }

        return dateSignedTabs
    }

    // Converts the recipient's checkbox tabs into DSTab objects
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getCheckboxTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts checkboxTabs into CHECKBOX tabs, where the checked state travels in the tab's
        // value text.
        val checkboxTab: MutableList<DSTab> = java.util.ArrayList()

        if (envelopeRecipientTabs.checkboxTabs == null) {
            return checkboxTab
        }

        for (tab: Checkbox in envelopeRecipientTabs.checkboxTabs) {
            // optional is the inverse of required when present: required "true" gives false,
            // "false" gives true. An absent required stays null and becomes false through the
            // fallback below.
            var optional: Boolean? = null
            if (tab.required != null) {
                optional = !tab.required.toBoolean()
            }

            // The selected text becomes value, with "false" as the fallback, so an unset checkbox
            // reads as value "false" rather than "". Selected is passed through as text and is not
            // normalised, so "TRUE" stays "TRUE".
            val tabBuilder: DSTab.Builder = DSTab.Builder().documentId(tab.documentId)
                .recipientId(tab.recipientId).type(DSTabType.CHECKBOX)
                .tabLabel(tab.tabLabel ?: "").name(tab.name ?: "")
                .pageNumber(if (tab.pageNumber != null) tab.pageNumber.toInt() else 1)
                .optional(optional ?: false)
                .locked(if (tab.locked != null) tab.locked.toBoolean() else false)
                .value(tab.selected ?: "false")
            if (tab.xPosition != null) {
                tabBuilder.xPosition(
                    tab.xPosition.toInt()
                )
            }
            if (tab.yPosition != null) {
                tabBuilder.yPosition(
                    tab.yPosition.toInt()
                )
            }
            if (tab.height != null) {
                tabBuilder.height(
                    tab.height.toInt()
                )
            }
            if (tab.width != null) {
                tabBuilder.width(
                    tab.width.toInt()
                )
            }

            if (tab.anchorString != null) {
                tabBuilder.anchorString(tab.anchorString)
            }
            if (tab.anchorUnits != null) {
                tabBuilder.anchorUnits(tab.anchorUnits)
            }
            if (tab.anchorXOffset != null) {
                tabBuilder.anchorXOffset(
                    tab.anchorXOffset.toInt()
                )
            }
            if (tab.anchorYOffset != null) {
                tabBuilder.anchorYOffset(
                    tab.anchorYOffset.toInt()
                )
            }
            if (tab.anchorIgnoreIfNotPresent != null) {
                tabBuilder.anchorIgnoreIfNotPresent(
                    tab.anchorIgnoreIfNotPresent.toBoolean()
                )
            }
            if (tab.anchorCaseSensitive != null) {
                tabBuilder.anchorCaseSensitive(
                    tab.anchorCaseSensitive.toBoolean()
                )
            }
            if (tab.tabGroupLabels != null && !tab.tabGroupLabels.isEmpty()) {
                tabBuilder.tabGroupLabel(tab.tabGroupLabels[0])
            }
            if (tab.tabLabel != null) {
                tabBuilder.tabLabel(tab.tabLabel)
            }
            if (tab.tooltip != null) {
                tabBuilder.tooltip(tab.tooltip)
            }
            if (tab.conditionalParentLabel != null) {
                tabBuilder.conditionalParentLabel(tab.conditionalParentLabel)
            }
            if (tab.conditionalParentValue != null) {
                tabBuilder.conditionalParentValue(tab.conditionalParentValue)
            }
            // Checkbox tabs add only tabId and errorDetails after build.
            val dsTab: DSTab = tabBuilder.build()
            dsTab.tabId = tab.tabId
            dsTab.errorDetails = getErrorString(tab.errorDetails)
            checkboxTab.add(dsTab)
        }

        return checkboxTab
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getListTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts listTabs into LIST tabs, each carrying its options as DSTabListItem objects
        // built by getTabListItems.
        val dsTabs: MutableList<DSTab> = mutableListOf()

        envelopeRecipientTabs.listTabs?.forEach {
            // Same inversion as for checkboxes: required "false" gives optional true, and a
            // missing required gives null, which becomes false below.
            val optional = if (it.required != null) {
                !it.required.toBoolean()
            } else {
                null
            }

            // apply runs the builder setters in the builder's own scope, so inside it the
            // unqualified calls go to the builder and "it" still refers to the source list tab.
            val builder = DSTab.Builder().apply {
                documentId(it.documentId)
                recipientId(it.recipientId)
                type(DSTabType.LIST)
                tabLabel(it.tabLabel ?: "")
                // No name setter is called for list tabs, so name keeps the builder default,
                // unlike for text and checkbox tabs.
                pageNumber(it.pageNumber?.toInt() ?: 1)
                // getTabListItems takes non-null arguments, so a missing tabId becomes "" and a
                // missing listItems list becomes an empty list here.
                listItems(getTabListItems(it.tabId ?: "", it.listItems ?: emptyList()))
                optional(optional ?: false)
                locked(it.locked?.toBoolean() ?: false)
                value(it.value ?: "")
                // The lambda parameters here are not used; each body reads the property again from
                // it, which smart casting allows after the non-null check.
                it.xPosition?.let { calculatedXPos -> xPosition(it.xPosition.toInt()) }
                it.yPosition?.let { calculatedYPos -> yPosition(it.yPosition.toInt()) }
                it.height?.let { _ -> height(it.height.toInt()) }
                it.width?.let { _ -> width(it.width.toInt()) }
                it.anchorString?.let { _ -> anchorString(it.anchorString) }
                it.anchorUnits?.let { _ -> anchorUnits(it.anchorUnits) }
                it.anchorXOffset?.let { _ -> anchorXOffset(it.anchorXOffset.toInt()) }
                it.anchorYOffset?.let { _ -> anchorYOffset(it.anchorYOffset.toInt()) }
                it.anchorIgnoreIfNotPresent?.let { _ ->
                    anchorIgnoreIfNotPresent(it.anchorIgnoreIfNotPresent.toBoolean())
                }
                it.anchorCaseSensitive?.let { _ ->
                    anchorCaseSensitive(it.anchorCaseSensitive.toBoolean())
                }
                // takeIf turns an empty label list into null, so list[0] is reached only when at
                // least one label exists.
                it.tabGroupLabels?.takeIf { list -> list.isNotEmpty() }?.let { list ->
                    tabGroupLabel(list[0])
                }
                it.tabLabel?.let { _ -> tabLabel(it.tabLabel) }
                it.tooltip?.let { _ -> tooltip(it.tooltip) }
                it.conditionalParentLabel?.let { _ ->
                    conditionalParentLabel(it.conditionalParentLabel)
                }
                it.conditionalParentValue?.let { _ ->
                    conditionalParentValue(it.conditionalParentValue)
                }
            }

            // tabId is read from the source tab here, the same value that was passed, with "" as
            // the fallback, to getTabListItems.
            val dsTab = builder.build().apply {
                tabId = it.tabId
                errorDetails = getErrorString(it.errorDetails)
            }

            dsTabs.add(dsTab)
        }

        return dsTabs
    }

    /**
     * Turns the options of one list tab into DSTabListItem objects, giving each one the owning
     * listTabId so it can be tied back to its tab. Text and value are passed through unchanged.
     */
    private fun getTabListItems(listTabId: String, listItems: List<ListItem>): ArrayList<DSTabListItem> {
        val dsTabListItems = arrayListOf<DSTabListItem>()

        // Example: options [{text "Red", value "r", selected "true"}, {text "Blue", value "b",
        // selected null}] become items with selected true and false. Only "true" in any case
        // counts as selected. Order is kept, and an empty input gives an empty list.
        listItems.forEach {
            dsTabListItems.add(
                DSTabListItem(listTabId, it.text, it.value,
                    if (it.selected != null) {
                        it.selected.toBoolean()
                    } else {
                        false
                    })
            )
        }

        return dsTabListItems
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getFirstNameTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts firstNameTabs into FIRST_NAME tabs using the apply-style builder of
        // getListTabs, without list items, optional or locked.
        val firstNameTabs: MutableList<DSTab> = mutableListOf()

        envelopeRecipientTabs.firstNameTabs?.forEach { it: FirstName ->
            val builder = DSTab.Builder().apply {
                documentId(it.documentId)
                recipientId(it.recipientId)
                type(DSTabType.FIRST_NAME)
                tabLabel(it.tabLabel ?: "")
                name(it.name ?: "")
                pageNumber(it.pageNumber?.toInt() ?: 1)
                // value falls back to "", the same as for the other name tabs.
                value(it.value ?: "")
                it.xPosition?.let { _ -> xPosition(it.xPosition.toInt()) }
                it.yPosition?.let { _ -> yPosition(it.yPosition.toInt()) }
                it.height?.let { _ -> height(it.height.toInt()) }
                it.width?.let { _ -> width(it.width.toInt()) }
                it.anchorString?.let { _ -> anchorString(it.anchorString) }
                it.anchorUnits?.let { _ -> anchorUnits(it.anchorUnits) }
                it.anchorXOffset?.let { _ -> anchorXOffset(it.anchorXOffset.toInt()) }
                it.anchorYOffset?.let { _ -> anchorYOffset(it.anchorYOffset.toInt()) }
                it.anchorIgnoreIfNotPresent?.let { _ ->
                    anchorIgnoreIfNotPresent(it.anchorIgnoreIfNotPresent.toBoolean())
                }
                it.anchorCaseSensitive?.let { _ ->
                    anchorCaseSensitive(it.anchorCaseSensitive.toBoolean())
                }
                it.tabGroupLabels?.takeIf { list -> list.isNotEmpty() }?.let { list ->
                    tabGroupLabel(list[0])
                }
                it.tabLabel?.let { _ -> tabLabel(it.tabLabel) }
                it.tooltip?.let { _ -> tooltip(it.tooltip) }
                it.conditionalParentLabel?.let { _ ->
                    conditionalParentLabel(it.conditionalParentLabel)
                }
                it.conditionalParentValue?.let { _ ->
                    conditionalParentValue(it.conditionalParentValue)
                }
            }

            // First-name tabs add only tabId and errorDetails after build.
            val dsTab = builder.build().apply {
                tabId = it.tabId
                errorDetails = getErrorString(it.errorDetails)
            }

            firstNameTabs.add(dsTab)
        }

        return firstNameTabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getLastNameTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts lastNameTabs into LAST_NAME tabs through the model's Java getters. Apart from
        // that, the fields and fallbacks match getFirstNameTabs.
        val lastNameTabs = mutableListOf<DSTab>()
        // The getter is called once for the check and again for the loop; the loop relies on the
        // second call returning the same non-null list.
        if (envelopeRecipientTabs.getLastNameTabs() != null) {
            for (dsLastNameTab in envelopeRecipientTabs.getLastNameTabs()) {
                val lastNameTab = DSTab.Builder()
                    .documentId(dsLastNameTab.getDocumentId())
                    .recipientId(dsLastNameTab.getRecipientId())
                    .type(DSTabType.LAST_NAME)
                    .tabLabel(dsLastNameTab.getTabLabel() ?: "")
                    .name(dsLastNameTab.getName() ?: "")
                    .pageNumber(dsLastNameTab.getPageNumber()?.toInt() ?: 1)
                    .value(dsLastNameTab.getValue() ?: "")
                // After the explicit null check, ?.toInt() cannot yield null, so the !! only
                // converts the type to Int; a non-integer text still throws NumberFormatException
                // from toInt.
                if (null != dsLastNameTab.getXPosition()) lastNameTab.xPosition(dsLastNameTab.getXPosition()?.toInt()!!)
                if (null != dsLastNameTab.getYPosition()) lastNameTab.yPosition(dsLastNameTab.getYPosition()?.toInt()!!)
                if (null != dsLastNameTab.getHeight()) lastNameTab.height(dsLastNameTab.getHeight()?.toInt()!!)
                if (null != dsLastNameTab.getWidth()) lastNameTab.width(dsLastNameTab.getWidth()?.toInt()!!)
                if (null != dsLastNameTab.getAnchorString()) lastNameTab.anchorString(
                    dsLastNameTab.getAnchorString()
                )
                if (null != dsLastNameTab.getAnchorUnits()) lastNameTab.anchorUnits(
                    dsLastNameTab.getAnchorUnits()
                )
                if (null != dsLastNameTab.getAnchorXOffset()) lastNameTab.anchorXOffset(
                    dsLastNameTab.getAnchorXOffset()?.toInt()!!
                )
                if (null != dsLastNameTab.getAnchorYOffset()) lastNameTab.anchorYOffset(
                    dsLastNameTab.getAnchorYOffset()?.toInt()!!
                )
                if (null != dsLastNameTab.getAnchorIgnoreIfNotPresent()) lastNameTab.anchorIgnoreIfNotPresent(
                    dsLastNameTab.getAnchorIgnoreIfNotPresent()?.toBoolean()!!
                )
                if (null != dsLastNameTab.getAnchorCaseSensitive()) lastNameTab.anchorCaseSensitive(
                    dsLastNameTab.getAnchorCaseSensitive()?.toBoolean()!!
                )
                // The inner !! calls rest on the outer null check, so an empty list just skips the
                // label.
                if (null != dsLastNameTab.getTabGroupLabels()) {
                    if (dsLastNameTab.getTabGroupLabels()!!.isNotEmpty())
                        lastNameTab.tabGroupLabel(dsLastNameTab.getTabGroupLabels()!![0])
                }
                if (null != dsLastNameTab.getTabLabel()) lastNameTab.tabLabel(dsLastNameTab.getTabLabel()!!)
                if (null != dsLastNameTab.getTooltip()) lastNameTab.tooltip(dsLastNameTab.getTooltip())
                if (null != dsLastNameTab.getConditionalParentLabel()) lastNameTab.conditionalParentLabel(
                    dsLastNameTab.getConditionalParentLabel()
                )
                if (null != dsLastNameTab.getConditionalParentValue()) lastNameTab.conditionalParentValue(
                    dsLastNameTab.getConditionalParentValue()
                )
                // tabId and errorDetails are read through the getters and set after build, as in
                // the property-style converters.
                val tab = lastNameTab.build()
                tab.tabId = dsLastNameTab.getTabId()
                tab.errorDetails = getErrorString(dsLastNameTab.getErrorDetails())
                lastNameTabs.add(tab)
            }
        }
        return lastNameTabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getEmailAddressTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts emailAddressTabs into EMAIL_ADDRESS tabs with the same getter-based pattern and
        // fallbacks as getLastNameTabs. Unlike getEmailTabs, it takes no status and is kept for
        // completed signers.
        val emailTabs = mutableListOf<DSTab>()
        if (envelopeRecipientTabs.getEmailAddressTabs() != null) {
            for (emailAddress in envelopeRecipientTabs.getEmailAddressTabs()) {
                val emailTab = DSTab.Builder()
                    .documentId(emailAddress.getDocumentId())
                    .recipientId(emailAddress.getRecipientId())
                    .type(DSTabType.EMAIL_ADDRESS)
                    .tabLabel(emailAddress.getTabLabel() ?: "")
                    .name(emailAddress.getName() ?: "")
                    .pageNumber(emailAddress.getPageNumber()?.toInt() ?: 1)
                    .value(emailAddress.getValue() ?: "")
                if (null != emailAddress.getXPosition()) emailTab.xPosition(emailAddress.getXPosition()?.toInt()!!)
                if (null != emailAddress.getYPosition()) emailTab.yPosition(emailAddress.getYPosition()?.toInt()!!)
                if (null != emailAddress.getHeight()) emailTab.height(emailAddress.getHeight()?.toInt()!!)
                if (null != emailAddress.getWidth()) emailTab.width(emailAddress.getWidth()?.toInt()!!)
                if (null != emailAddress.getAnchorString()) emailTab.anchorString(
                    emailAddress.getAnchorString()
                )
                if (null != emailAddress.getAnchorUnits()) emailTab.anchorUnits(
                    emailAddress.getAnchorUnits()
                )
                if (null != emailAddress.getAnchorXOffset()) emailTab.anchorXOffset(
                    emailAddress.getAnchorXOffset()?.toInt()!!
                )
                if (null != emailAddress.getAnchorYOffset()) emailTab.anchorYOffset(
                    emailAddress.getAnchorYOffset()?.toInt()!!
                )
                if (null != emailAddress.getAnchorIgnoreIfNotPresent()) emailTab.anchorIgnoreIfNotPresent(
                    emailAddress.getAnchorIgnoreIfNotPresent()?.toBoolean()!!
                )
                if (null != emailAddress.getAnchorCaseSensitive()) emailTab.anchorCaseSensitive(
                    emailAddress.getAnchorCaseSensitive()?.toBoolean()!!
                )
                if (null != emailAddress.getTabGroupLabels()) {
                    if (emailAddress.getTabGroupLabels()!!.isNotEmpty())
                        emailTab.tabGroupLabel(emailAddress.getTabGroupLabels()!![0])
                }
                if (null != emailAddress.getTabLabel()) emailTab.tabLabel(emailAddress.getTabLabel()!!)
                if (null != emailAddress.getTooltip()) emailTab.tooltip(emailAddress.getTooltip())
                if (null != emailAddress.getConditionalParentLabel()) emailTab.conditionalParentLabel(
                    emailAddress.getConditionalParentLabel()
                )
                if (null != emailAddress.getConditionalParentValue()) emailTab.conditionalParentValue(
                    emailAddress.getConditionalParentValue()
                )
                // Email-address tabs add only tabId and errorDetails after build.
                val tab = emailTab.build()
                tab.tabId = emailAddress.getTabId()
                tab.errorDetails = getErrorString(emailAddress.getErrorDetails())
                emailTabs.add(tab)
            }
        }
        return emailTabs
    }

    /**
     * Converts [Tabs] to list of [DSTab] for [RadioGroup]
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getRadioTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Radio groups are flattened: each radio inside each group becomes its own RADIO DSTab. A
        // group's label list and tab label are not copied.
        val dsTabs = mutableListOf<DSTab>()

        // Null group lists and null radio lists are both treated as empty. Example: two groups
        // with 3 and 2 radios give 5 tabs, in group order and then radio order, where the first
        // three share the first group's groupName.
        for (radioGroupTab in envelopeRecipientTabs.radioGroupTabs ?: emptyList()) {
            for (radio in radioGroupTab.radios ?: emptyList()) {
                // height and width are fixed at 0 and are not read from the radio. name takes the
                // radio's value text, value takes selected with "false" as the fallback, and
                // optional is the inverse of required, falling back to false.
                val tab = DSTab.Builder().documentId(radioGroupTab.documentId)
                    .recipientId(radioGroupTab.recipientId).type(DSTabType.RADIO).height(0).width(0)
                    .name(radio.value ?: "").pageNumber(radio.pageNumber?.toInt() ?: 1)
                    .locked(radio.locked?.toBoolean() ?: false)
                    .groupName(radioGroupTab.groupName ?: "")
                    .value(radio.selected ?: "false")
                    .optional(radio.required?.toBoolean()?.not() ?: false)
                // Only position and anchor data come from the individual radio, so radios in one
                // group can sit at different places or anchors.
                if (radio.xPosition != null) tab.xPosition(radio.xPosition.toInt())
                if (radio.yPosition != null) tab.yPosition(radio.yPosition.toInt())
                if (radio.anchorString != null) tab.anchorString(radio.anchorString)
                if (radio.anchorUnits != null) tab.anchorUnits(radio.anchorUnits)
                if (radio.anchorXOffset != null) tab.anchorXOffset(radio.anchorXOffset.toInt())
                if (radio.anchorYOffset != null) tab.anchorYOffset(radio.anchorYOffset.toInt())
                if (radio.anchorIgnoreIfNotPresent != null) tab.anchorIgnoreIfNotPresent(
                    radio.anchorIgnoreIfNotPresent.toBoolean()
                )
                if (radio.anchorCaseSensitive != null) tab.anchorCaseSensitive(
                    radio.anchorCaseSensitive.toBoolean()
                )
                // Tooltip and the conditional parent label and value come from the group, so every
                // radio of a group shares them.
                if (radioGroupTab.tooltip != null) tab.tooltip(radioGroupTab.tooltip)
                if (radioGroupTab.conditionalParentLabel != null) tab.conditionalParentLabel(
                    radioGroupTab.conditionalParentLabel
                )
                if (radioGroupTab.conditionalParentValue != null) tab.conditionalParentValue(
                    radioGroupTab.conditionalParentValue
                )
                val dsTab = tab.build()
                // tabId and errorDetails come from the radio, not the group, so each flattened tab
                // keeps its own identity and error.
                dsTab.tabId = radio.tabId
                dsTab.errorDetails = getErrorString(radio.errorDetails)
                dsTabs.add(dsTab)
            }
        }

        return dsTabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    private fun getEmailTabs(envelopeRecipientTabs: Tabs, signerStatus: String?): List<DSTab> {
        // Converts emailTabs into EMAIL tabs. It is private, so it runs only through
        // buildTabsFromApi.
        val dsTabs = mutableListOf<DSTab>()

        // A signer who has already completed gets no email tabs
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return dsTabs
        }

        // A null emailTabs list is treated as empty, so the loop simply does not run.
        for (email in envelopeRecipientTabs.emailTabs ?: emptyList()) {
            val tab = DSTab.Builder().documentId(email.documentId).recipientId(email.recipientId)
                .type(DSTabType.EMAIL).name(email.name ?: "").tabLabel(email.tabLabel ?: "")
                .pageNumber(email.pageNumber?.toInt() ?: 1).value(email.value ?: "")
            if (email.xPosition != null) tab.xPosition(email.xPosition.toInt())
            if (email.yPosition != null) tab.yPosition(email.yPosition.toInt())
            if (email.height != null) tab.height(email.height.toInt())
            if (email.width != null) tab.width(email.width.toInt())
            if (email.anchorString != null) tab.anchorString(email.anchorString)
            if (email.anchorUnits != null) tab.anchorUnits(email.anchorUnits)
            if (email.anchorXOffset != null) tab.anchorXOffset(email.anchorXOffset.toInt())
            if (email.anchorYOffset != null) tab.anchorYOffset(email.anchorYOffset.toInt())
            if (email.anchorIgnoreIfNotPresent != null) tab.anchorIgnoreIfNotPresent(email.anchorIgnoreIfNotPresent.toBoolean())
            if (email.anchorCaseSensitive != null) tab.anchorCaseSensitive(email.anchorCaseSensitive.toBoolean())
            if (email.tabGroupLabels != null && email.tabGroupLabels.isNotEmpty()) tab.tabGroupLabel(
                email.tabGroupLabels[0]
            )
            if (email.tabLabel != null) tab.tabLabel(email.tabLabel)
            if (email.tooltip != null) tab.tooltip(email.tooltip)
            if (email.conditionalParentLabel != null) tab.conditionalParentLabel(email.conditionalParentLabel)
            if (email.conditionalParentValue != null) tab.conditionalParentValue(email.conditionalParentValue)
            // Email tabs add only tabId and errorDetails after build.
            val dsTab = tab.build()
            dsTab.tabId = email.tabId
            dsTab.errorDetails = getErrorString(email.errorDetails)
            dsTabs.add(dsTab)
        }

        return dsTabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    private fun getApproveTabs(
            envelopeRecipientTabs: Tabs,
            signerStatus: String?
    ): List<DSTab> {
        // Converts approveTabs into APPROVE tabs, or returns an empty list for a completed signer.
        // It is private to this class.
        val tabs = mutableListOf<DSTab>()
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return tabs
        }
        // Approve tabs get only tabLabel ("" fallback) and page 1 as builder defaults; no name,
        // value, optional or locked is set.
        envelopeRecipientTabs.approveTabs?.forEach { approve ->
            val builder = DSTab.Builder()
                    .documentId(approve.documentId)
                    .recipientId(approve.recipientId)
                    .type(DSTabType.APPROVE)
                    .tabLabel(approve.tabLabel ?: "")
                    .pageNumber(approve.pageNumber?.toInt() ?: 1)

            approve.xPosition?.let {
                builder.xPosition(approve.xPosition.toInt())
            }
            approve.yPosition?.let {
                builder.yPosition(approve.yPosition.toInt())
            }
            approve.height?.let {
                builder.height(approve.height.toInt())
            }
            approve.width?.let {
                builder.width(approve.width.toInt())
            }
            approve.anchorString?.let {
                builder.anchorString(approve.anchorString)
            }
            approve.anchorUnits?.let {
                builder.anchorUnits(approve.anchorUnits)
            }
            approve.anchorXOffset?.let {
                builder.anchorXOffset(approve.anchorXOffset.toInt())
            }
            approve.anchorYOffset?.let {
                builder.anchorYOffset(approve.anchorYOffset.toInt())
            }
            approve.anchorIgnoreIfNotPresent?.let {
                builder.anchorIgnoreIfNotPresent(approve.anchorIgnoreIfNotPresent.toBoolean())
            }
            approve.anchorCaseSensitive?.let {
                builder.anchorCaseSensitive(approve.anchorCaseSensitive.toBoolean())
            }
            approve.tabGroupLabels?.let {
                if (approve.tabGroupLabels.isNotEmpty()) {
                    builder.tabGroupLabel(approve.tabGroupLabels[0])
                }
            }
            approve.tabLabel?.let {
                builder.tabLabel(approve.tabLabel)
            }
            approve.tooltip?.let {
                builder.tooltip(approve.tooltip)
            }
            approve.conditionalParentLabel?.let {
                builder.conditionalParentLabel(approve.conditionalParentLabel)
            }
            approve.conditionalParentValue?.let {
                builder.conditionalParentValue(approve.conditionalParentValue)
            }
            // The tab is built, given its tabId and error string in apply, and added in one
            // expression.
            tabs.add(builder.build().apply {
                this.tabId = approve.tabId
                errorDetails = getErrorString(approve.errorDetails)
            })
        }
        return tabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getDeclineTabs(
            envelopeRecipientTabs: Tabs,
            signerStatus: String?
    ): List<DSTab> {
        // Converts declineTabs into DECLINE tabs using the same status rule and fields as
        // getApproveTabs, but public.
        val tabs = mutableListOf<DSTab>()
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return tabs
        }
        // A null declineTabs list skips the forEach, and the empty list is returned.
        envelopeRecipientTabs.declineTabs?.forEach { decline ->
            val builder = DSTab.Builder()
                    .documentId(decline.documentId)
                    .recipientId(decline.recipientId)
                    .type(DSTabType.DECLINE)
                    .tabLabel(decline.tabLabel ?: "")
                    .pageNumber(decline.pageNumber?.toInt() ?: 1)

            decline.xPosition?.let {
                builder.xPosition(decline.xPosition.toInt())
            }
            decline.yPosition?.let {
                builder.yPosition(decline.yPosition.toInt())
            }
            decline.height?.let {
                builder.height(decline.height.toInt())
            }
            decline.width?.let {
                builder.width(decline.width.toInt())
            }
            decline.anchorString?.let {
                builder.anchorString(decline.anchorString)
            }
            decline.anchorUnits?.let {
                builder.anchorUnits(decline.anchorUnits)
            }
            decline.anchorXOffset?.let {
                builder.anchorXOffset(decline.anchorXOffset.toInt())
            }
            decline.anchorYOffset?.let {
                builder.anchorYOffset(decline.anchorYOffset.toInt())
            }
            decline.anchorIgnoreIfNotPresent?.let {
                builder.anchorIgnoreIfNotPresent(decline.anchorIgnoreIfNotPresent.toBoolean())
            }
            decline.anchorCaseSensitive?.let {
                builder.anchorCaseSensitive(decline.anchorCaseSensitive.toBoolean())
            }
            decline.tabGroupLabels?.let {
                if (decline.tabGroupLabels.isNotEmpty()) {
                    builder.tabGroupLabel(decline.tabGroupLabels[0])
                }
            }
            decline.tabLabel?.let {
                builder.tabLabel(decline.tabLabel)
            }
            decline.tooltip?.let {
                builder.tooltip(decline.tooltip)
            }
            decline.conditionalParentLabel?.let {
                builder.conditionalParentLabel(decline.conditionalParentLabel)
            }
            decline.conditionalParentValue?.let {
                builder.conditionalParentValue(decline.conditionalParentValue)
            }
            // Decline tabs add only tabId and errorDetails after build.
            tabs.add(builder.build().apply {
                this.tabId = decline.tabId
                errorDetails = getErrorString(decline.errorDetails)
            })
        }
        return tabs
    }

    /*
     * Open base for envelope DTOs. Both converters follow the same rules: a completed signer gets an
     * empty list, and null optional fields are left unset on the builder.
     */
    // Turns the recipient's formula tabs into DSTab objects; a completed signer gets none.
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getFormulaTabs(
        envelopeRecipientTabs: Tabs,
        signerStatus: String?
    ): List<DSTab> {
        // Converts formulaTabs into FORMULA_TAB tabs. It also records whether the formula has
        // payment details.
        val tabs = mutableListOf<DSTab>()

        // The nested checks act like the combined condition in the other status-aware converters:
        // a null status falls through and is not suppressed.
        if (signerStatus != null) {
            if (signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
                return tabs
            }
        }

        // orEmpty maps a null formula list to an empty one, so there is no separate early return.
        for (formulaTabs in envelopeRecipientTabs.formulaTabs.orEmpty()) {

            val dst = DSTab.Builder()
                .documentId(formulaTabs.documentId)
                .recipientId(formulaTabs.recipientId)
                .type(DSTabType.FORMULA_TAB)
                .tabLabel(formulaTabs.tabLabel ?: "")

            // The page starts at 1 and is replaced only when pageNumber is present; for example
            // "3" gives page 3.
            var pageNum = 1

            if (formulaTabs.pageNumber != null) {
                pageNum = formulaTabs.pageNumber.toInt()
            }

            dst.pageNumber(pageNum)

            if (formulaTabs.xPosition != null) {
                dst.xPosition(formulaTabs.xPosition.toInt())
            }

            if (formulaTabs.yPosition != null) {
                dst.yPosition(formulaTabs.yPosition.toInt())
            }

            if (formulaTabs.height != null) {
                dst.height(formulaTabs.height.toInt())
            }

            if (formulaTabs.width != null) {
                dst.width(formulaTabs.width.toInt())
            }

            if (formulaTabs.anchorString != null) {
                dst.anchorString(formulaTabs.anchorString)
            }

            if (formulaTabs.anchorUnits != null) {
                dst.anchorUnits(formulaTabs.anchorUnits)
            }

            if (formulaTabs.anchorXOffset != null) {
                dst.anchorXOffset(formulaTabs.anchorXOffset.toInt())
            }

            if (formulaTabs.anchorYOffset != null) {
                dst.anchorYOffset(formulaTabs.anchorYOffset.toInt())
            }

            if (formulaTabs.anchorIgnoreIfNotPresent != null) {
                dst.anchorIgnoreIfNotPresent(formulaTabs.anchorIgnoreIfNotPresent.toBoolean())
            }

            if (formulaTabs.anchorCaseSensitive != null) {
                dst.anchorCaseSensitive(formulaTabs.anchorCaseSensitive.toBoolean())
            }


            // The label list is checked for null and then for emptiness before index 0 is read.
            if (formulaTabs.tabGroupLabels != null) {
                if (formulaTabs.tabGroupLabels.isNotEmpty()) {
                    dst.tabGroupLabel(formulaTabs.tabGroupLabels[0])
                }
            }

            if (formulaTabs.tabLabel != null) {
                dst.tabLabel(formulaTabs.tabLabel)
            }

            if (formulaTabs.tooltip != null) {
                dst.tooltip(formulaTabs.tooltip)
            }

            if (formulaTabs.conditionalParentLabel != null) {
                dst.conditionalParentLabel(formulaTabs.conditionalParentLabel)
            }

            if (formulaTabs.conditionalParentValue != null) {
                dst.conditionalParentValue(formulaTabs.conditionalParentValue)
            }

            val dsTab = dst.build()

            dsTab.tabId = formulaTabs.tabId
            // paymentsAvailable is true whenever a paymentDetails object is present, whatever it
            // contains, and false when it is absent. This flag is the only payment information
            // copied.
            dsTab.paymentsAvailable = formulaTabs.paymentDetails != null
            dsTab.errorDetails = getErrorString(formulaTabs.errorDetails)

            tabs.add(dsTab)
        }
        return tabs
    }

    // Turns the recipient's envelope ID tabs into DSTab objects; a completed signer gets none.
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    private fun getEnvelopeIdTabs(
        envelopeRecipientTabs: Tabs,
        signerStatus: String?
    ): List<DSTab> {
        // Converts envelopeIdTabs into ENVELOPE_ID tabs. It is private and uses the same status
        // rule, page default and field copying as getFormulaTabs, without the payment flag.
        val tabs = mutableListOf<DSTab>()

        if (signerStatus != null) {
            if (signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
                return tabs
            }
        }

        for (envelopeIdTab in envelopeRecipientTabs.envelopeIdTabs.orEmpty()) {

            val dst = DSTab.Builder()
                .documentId(envelopeIdTab.documentId)
                .recipientId(envelopeIdTab.recipientId)
                .type(DSTabType.ENVELOPE_ID)
                .tabLabel(envelopeIdTab.tabLabel ?: "")

            // Same page rule as in the formula converter: 1 unless pageNumber is present.
            var pageNum = 1
            if (envelopeIdTab.pageNumber != null) {
                pageNum = envelopeIdTab.pageNumber.toInt()
            }
            dst.pageNumber(pageNum)

            if (envelopeIdTab.xPosition != null) {
                dst.xPosition(envelopeIdTab.xPosition.toInt())
            }

            if (envelopeIdTab.yPosition != null) {
                dst.yPosition(envelopeIdTab.yPosition.toInt())
            }

            if (envelopeIdTab.height != null) {
                dst.height(envelopeIdTab.height.toInt())
            }

            if (envelopeIdTab.width != null) {
                dst.width(envelopeIdTab.width.toInt())
            }

            if (envelopeIdTab.anchorString != null) {
                dst.anchorString(envelopeIdTab.anchorString)
            }

            if (envelopeIdTab.anchorUnits != null) {
                dst.anchorUnits(envelopeIdTab.anchorUnits)
            }

            if (envelopeIdTab.anchorXOffset != null) {
                dst.anchorXOffset(envelopeIdTab.anchorXOffset.toInt())
            }

            if (envelopeIdTab.anchorYOffset != null) {
                dst.anchorYOffset(envelopeIdTab.anchorYOffset.toInt())
            }

            if (envelopeIdTab.anchorIgnoreIfNotPresent != null) {
                dst.anchorIgnoreIfNotPresent(envelopeIdTab.anchorIgnoreIfNotPresent.toBoolean())
            }

            if (envelopeIdTab.anchorCaseSensitive != null) {
                dst.anchorCaseSensitive(envelopeIdTab.anchorCaseSensitive.toBoolean())
            }

            if (envelopeIdTab.tabGroupLabels != null) {
                if (envelopeIdTab.tabGroupLabels.isNotEmpty()) {
                    dst.tabGroupLabel(envelopeIdTab.tabGroupLabels[0])
                }
            }

            if (envelopeIdTab.tabLabel != null) {
                dst.tabLabel(envelopeIdTab.tabLabel)
            }

            if (envelopeIdTab.tooltip != null) {
                dst.tooltip(envelopeIdTab.tooltip)
            }

            if (envelopeIdTab.conditionalParentLabel != null) {
                dst.conditionalParentLabel(envelopeIdTab.conditionalParentLabel)
            }

            if (envelopeIdTab.conditionalParentValue != null) {
                dst.conditionalParentValue(envelopeIdTab.conditionalParentValue)
            }

            // Envelope-ID tabs add only tabId and errorDetails after build.
            val dsTab = dst.build()

            dsTab.tabId = envelopeIdTab.tabId

            dsTab.errorDetails = getErrorString(envelopeIdTab.errorDetails)

            tabs.add(dsTab)
        }
        return tabs
    }

    /**
     * Converts noteTabs into NOTE tabs. It is private and takes the status as "status"; equals
     * here is the same comparison as == in the other converters.
     */
    private fun getNoteTabs(tabs: Tabs, status: String?): List<DSTab> {
        val tabList = mutableListOf<DSTab>()
        // Tabs of completed recipients are skipped
        if (status != null && status.equals(RecipientStatus.COMPLETED.recipientStatus)){
            // For a completed recipient, the empty list is returned before noteTabs is read.
            return tabList
        }

        tabs.noteTabs?.let {
            for (noteTab in it) {
                // Note tabs set no name, value, optional or locked. Every other field is copied
                // inside apply only when non-null, then build runs once at the end of the chain.
                val tab = DSTab.Builder()
                    .documentId(noteTab.documentId)
                    .recipientId(noteTab.recipientId)
                    .type(DSTabType.NOTE)
                    .tabLabel(noteTab.tabLabel ?:"")
                    .pageNumber(
                        if (noteTab.pageNumber != null) noteTab.pageNumber.toInt() else 1
                    )
                    .apply {
                        noteTab.xPosition?.let {
                            this.xPosition(noteTab.xPosition.toInt())
                        }
                        noteTab.yPosition?.let {
                            this.yPosition(noteTab.yPosition.toInt())
                        }
                        noteTab.height?.let {
                            this.height(noteTab.height.toInt())
                        }
                        noteTab.width?.let {
                            this.width(noteTab.width.toInt())
                        }
                        noteTab.anchorString?.let {
                            this.anchorString(noteTab.anchorString)
                        }
                        noteTab.anchorUnits?.let {
                            this.anchorUnits(noteTab.anchorUnits)
                        }
                        noteTab.anchorXOffset?.let {
                            this.anchorXOffset(noteTab.anchorXOffset.toInt())
                        }
                        noteTab.anchorYOffset?.let {
                            this.anchorYOffset(noteTab.anchorYOffset.toInt())
                        }
                        noteTab.anchorIgnoreIfNotPresent?.let {
                            this.anchorIgnoreIfNotPresent(noteTab.anchorIgnoreIfNotPresent.toBoolean())
                        }
                        noteTab.anchorCaseSensitive?.let {
                            this.anchorCaseSensitive(noteTab.anchorCaseSensitive.toBoolean())
                        }
                        noteTab.tabGroupLabels?.let {
                            if (noteTab.tabGroupLabels.isNotEmpty()) {
                                this.tabGroupLabel(noteTab.tabGroupLabels[0])
                            }
                        }
                        noteTab.tabLabel?.let {
                            this.tabLabel(noteTab.tabLabel)
                        }
                        noteTab.tooltip?.let {
                            this.tooltip(noteTab.tooltip)
                        }
                        noteTab.conditionalParentLabel?.let {
                            this.conditionalParentLabel(noteTab.conditionalParentLabel)
                        }
                        noteTab.conditionalParentValue?.let {
                            this.conditionalParentValue(noteTab.conditionalParentValue)
                        }
                    }
                    .build()
                // tabId and errorDetails are set on the built tab, not the builder, the same as
                // elsewhere.
                tab.tabId = noteTab.tabId
                tab.errorDetails = getErrorString(noteTab.errorDetails)
                tabList.add(tab)
            }
        }

        return tabList
    }

    /**
     * Converts numberTabs into NUMBER tabs with the note converter's structure, plus a name.
     */
    private fun getNumberTabs(tabs: Tabs, status: String?): List<DSTab> {
        val tabList = mutableListOf<DSTab>()
        // Tabs of completed recipients are skipped
        if (status != null && status.equals(RecipientStatus.COMPLETED.recipientStatus)){
            return tabList
        }

        tabs.numberTabs?.let {
            for (numberTab in it) {
                // name falls back to "" here; that is the only builder difference from
                // getNoteTabs.
                val tab = DSTab.Builder()
                    .documentId(numberTab.documentId)
                    .recipientId(numberTab.recipientId)
                    .type(DSTabType.NUMBER)
                    .name(numberTab.name ?: "")
                    .tabLabel(numberTab.tabLabel ?: "")
                    .pageNumber(if (numberTab.pageNumber != null) numberTab.pageNumber.toInt() else 1)
                    .apply {
                        numberTab.xPosition?.let {
                            this.xPosition(numberTab.xPosition.toInt())
                        }
                        numberTab.yPosition?.let {
                            this.yPosition(numberTab.yPosition.toInt())
                        }
                        numberTab.height?.let {
                            this.height(numberTab.height.toInt())
                        }
                        numberTab.width?.let {
                            this.width(numberTab.width.toInt())
                        }
                        numberTab.anchorString?.let {
                            this.anchorString(numberTab.anchorString)
                        }
                        numberTab.anchorUnits?.let {
                            this.anchorUnits(numberTab.anchorUnits)
                        }
                        numberTab.anchorXOffset?.let {
                            this.anchorXOffset(numberTab.anchorXOffset.toInt())
                        }
                        numberTab.anchorYOffset?.let {
                            this.anchorYOffset(numberTab.anchorYOffset.toInt())
                        }
                        numberTab.anchorIgnoreIfNotPresent?.let {
                            this.anchorIgnoreIfNotPresent(numberTab.anchorIgnoreIfNotPresent.toBoolean())
                        }
                        numberTab.anchorCaseSensitive?.let {
                            this.anchorCaseSensitive(numberTab.anchorCaseSensitive.toBoolean())
                        }
                        numberTab.tabGroupLabels?.let {
                            if (numberTab.tabGroupLabels.isNotEmpty()) {
                                this.tabGroupLabel(numberTab.tabGroupLabels[0])
                            }
                        }
                        numberTab.tabLabel?.let {
                            this.tabLabel(numberTab.tabLabel)
                        }
                        numberTab.tooltip?.let {
                            this.tooltip(numberTab.tooltip)
                        }
                        numberTab.conditionalParentLabel?.let {
                            this.conditionalParentLabel(numberTab.conditionalParentLabel)
                        }
                        numberTab.conditionalParentValue?.let {
                            this.conditionalParentValue(numberTab.conditionalParentValue)
                        }
                    }
                    .build()
                // Number tabs add only tabId and errorDetails after build.
                tab.tabId = numberTab.tabId
                tab.errorDetails = getErrorString(numberTab.errorDetails)
                tabList.add(tab)
            }
        }

        return tabList
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getSignerAttachmentTabs(
        envelopeRecipientTabs: Tabs, signerStatus: String?
    ): List<DSTab> {
        // Converts signerAttachmentTabs into SIGNER_ATTACHMENT tabs, with name and label defaults
        // of "".
        val signerAttachments = mutableListOf<DSTab>()

        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return signerAttachments
        }

        // A null attachment list returns the empty list; the check comes after the status check,
        // so a completed signer returns first.
        if (envelopeRecipientTabs.signerAttachmentTabs == null) return signerAttachments

        for (item in envelopeRecipientTabs.signerAttachmentTabs) {
            val dsTab =
                DSTab.Builder().documentId(item.documentId).recipientId(item.recipientId).type(
                    DSTabType.SIGNER_ATTACHMENT
                ).tabLabel(item.tabLabel ?: "").name(item.name ?: "")
                    .pageNumber(item.pageNumber?.toInt() ?: 1)

            if (item.xPosition != null) dsTab.xPosition(item.xPosition.toInt())
            if (item.yPosition != null) dsTab.yPosition(item.yPosition.toInt())
            if (item.height != null) dsTab.height(item.height.toInt())
            if (item.width != null) dsTab.width(item.width.toInt())
            if (item.anchorString != null) dsTab.anchorString(item.anchorString)
            if (item.anchorUnits != null) dsTab.anchorUnits(item.anchorUnits)
            if (item.anchorXOffset != null) dsTab.anchorXOffset(item.anchorXOffset.toInt())
            if (item.anchorYOffset != null) dsTab.anchorYOffset(item.anchorYOffset.toInt())
            if (item.anchorIgnoreIfNotPresent != null) dsTab.anchorIgnoreIfNotPresent(item.anchorIgnoreIfNotPresent.toBoolean())
            if (item.anchorCaseSensitive != null) dsTab.anchorCaseSensitive(item.anchorCaseSensitive.toBoolean())
            if (item.tabGroupLabels != null && !item.tabGroupLabels.isEmpty()) dsTab.tabGroupLabel(
                item.tabGroupLabels[0]
            )
            if (item.tabLabel != null) dsTab.tabLabel(item.tabLabel)
            if (item.tooltip != null) dsTab.tooltip(item.tooltip)
            if (item.conditionalParentLabel != null) dsTab.conditionalParentLabel(item.conditionalParentLabel)
            if (item.conditionalParentValue != null) dsTab.conditionalParentValue(item.conditionalParentValue)

            // Adding to the result happens inside apply, after tabId and errorDetails are set, so
            // every added tab already carries both.
            dsTab.build().apply {
                tabId = item.tabId
                errorDetails = getErrorString(item.errorDetails)
                signerAttachments.add(this)
            }
        }

        return signerAttachments
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getSSNTabs(
        envelopeRecipientTabs: Tabs, signerStatus: String?
    ): List<DSTab> {
        // Converts ssnTabs into SSN tabs using the status rule and layout of
        // getSignerAttachmentTabs, but without a name.
        val ssnTabs = mutableListOf<DSTab>()
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return ssnTabs
        }

        // A null ssnTabs list returns the empty list.
        if (envelopeRecipientTabs.ssnTabs == null) return ssnTabs

        for (item in envelopeRecipientTabs.ssnTabs) {
            val dsTab = DSTab.Builder().documentId(item.documentId).recipientId(item.recipientId)
                .type(DSTabType.SSN).tabLabel(item.tabLabel ?: "")
                .pageNumber(item.pageNumber?.toInt() ?: 1)

            if (item.xPosition != null) dsTab.xPosition(item.xPosition.toInt())
            if (item.yPosition != null) dsTab.yPosition(item.yPosition.toInt())
            if (item.height != null) dsTab.height(item.height.toInt())
            if (item.width != null) dsTab.width(item.width.toInt())
            if (item.anchorString != null) dsTab.anchorString(item.anchorString)
            if (item.anchorUnits != null) dsTab.anchorUnits(item.anchorUnits)
            if (item.anchorXOffset != null) dsTab.anchorXOffset(item.anchorXOffset.toInt())
            if (item.anchorYOffset != null) dsTab.anchorYOffset(item.anchorYOffset.toInt())
            if (item.anchorIgnoreIfNotPresent != null) dsTab.anchorIgnoreIfNotPresent(item.anchorIgnoreIfNotPresent.toBoolean())
            if (item.anchorCaseSensitive != null) dsTab.anchorCaseSensitive(item.anchorCaseSensitive.toBoolean())
            if (item.tabGroupLabels != null && !item.tabGroupLabels.isEmpty()) dsTab.tabGroupLabel(
                item.tabGroupLabels[0]
            )
            if (item.tabLabel != null) dsTab.tabLabel(item.tabLabel)
            if (item.tooltip != null) dsTab.tooltip(item.tooltip)
            if (item.conditionalParentLabel != null) dsTab.conditionalParentLabel(item.conditionalParentLabel)
            if (item.conditionalParentValue != null) dsTab.conditionalParentValue(item.conditionalParentValue)

            // As in the attachment converter, each tab is added inside apply after its tabId and
            // error string are set.
            dsTab.build().apply {
                tabId = item.tabId
                errorDetails = getErrorString(item.errorDetails)
                ssnTabs.add(this)
            }
        }

        return ssnTabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getZipTabs(
            envelopeRecipientTabs: Tabs,
            signerStatus: String?): List<DSTab> {
        // Converts zipTabs into ZIP tabs, or returns an empty list for a completed signer.
        val dsZipTabList = mutableListOf<DSTab>()
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus)
            return dsZipTabList

        envelopeRecipientTabs.zipTabs?.let {
            for (zipTab in it) {
                val dsZipTabBuilder = DSTab.Builder()
                        .documentId(zipTab.documentId)
                        .recipientId(zipTab.recipientId)
                        .type(DSTabType.ZIP)
                        .tabLabel(zipTab.tabLabel ?: "")
                        .pageNumber(zipTab.pageNumber?.toInt() ?: 1)

                // Here apply is used on the value itself, so this inside the block is the non-null
                // source text; the builder is named explicitly because this no longer refers to
                // it.
                zipTab.xPosition?.apply {
                    dsZipTabBuilder.xPosition(this.toInt())
                }

                zipTab.yPosition?.apply {
                    dsZipTabBuilder.yPosition(this.toInt())
                }

                zipTab.height?.apply {
                    dsZipTabBuilder.height(this.toInt())
                }

                zipTab.width?.apply {
                    dsZipTabBuilder.width(this.toInt())
                }

                zipTab.anchorString?.apply {
                    dsZipTabBuilder.anchorString(this)
                }

                zipTab.anchorUnits?.apply {
                    dsZipTabBuilder.anchorUnits(this)
                }

                zipTab.anchorXOffset?.apply {
                    dsZipTabBuilder.anchorXOffset(this.toInt())
                }

                zipTab.anchorYOffset?.apply {
                    dsZipTabBuilder.anchorYOffset(this.toInt())
                }

                zipTab.anchorIgnoreIfNotPresent?.apply {
                    dsZipTabBuilder.anchorIgnoreIfNotPresent(this.toBoolean())
                }

                zipTab.anchorCaseSensitive?.apply {
                    dsZipTabBuilder.anchorCaseSensitive(this.toBoolean())
                }

                // let is used for the label list so that the list is checked for emptiness before
                // index 0 is read.
                zipTab.tabGroupLabels?.let {
                    if (zipTab.tabGroupLabels.isNotEmpty()) {
                        dsZipTabBuilder.tabGroupLabel(zipTab.tabGroupLabels[0])
                    }
                }

                zipTab.tabLabel?.apply {
                    dsZipTabBuilder.tabLabel(this)
                }

                zipTab.tooltip?.apply {
                    dsZipTabBuilder.tooltip(this)
                }

                zipTab.conditionalParentLabel?.apply {
                    dsZipTabBuilder.conditionalParentLabel(this)
                }

                zipTab.conditionalParentValue?.apply {
                    dsZipTabBuilder.conditionalParentValue(this)
                }

                // Zip tabs add only tabId and errorDetails after build.
                val dsZipTab = dsZipTabBuilder.build()
                dsZipTab.tabId = zipTab.tabId
                dsZipTab.errorDetails = getErrorString(zipTab.errorDetails)

                dsZipTabList.add(dsZipTab)
            }
        }

        return dsZipTabList
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getTabGroupTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        // Converts tabGroups into TAB_GROUP tabs. It takes no status, so these are returned even
        // for a completed signer.
        val dsRadioTabsList = mutableListOf<DSTab>()
        envelopeRecipientTabs.tabGroups?.let {
            for (radioTab in it) {
                // No tabLabel or name is set for tab groups; the label data comes from groupLabel
                // and tabGroupLabels below.
                val dsRadioTabBuilder = DSTab.Builder()
                        .documentId(radioTab.documentId)
                        .recipientId(radioTab.recipientId)
                        .type(DSTabType.TAB_GROUP)
                        .pageNumber(radioTab.pageNumber?.toInt() ?: 1)

                radioTab.xPosition?.apply {
                    dsRadioTabBuilder.xPosition(this.toInt())
                }

                radioTab.yPosition?.apply {
                    dsRadioTabBuilder.yPosition(this.toInt())
                }

                radioTab.height?.apply {
                    dsRadioTabBuilder.height(this.toInt())
                }

                radioTab.width?.apply {
                    dsRadioTabBuilder.width(this.toInt())
                }

                radioTab.anchorString?.apply {
                    dsRadioTabBuilder.anchorString(this)
                }

                radioTab.anchorUnits?.apply {
                    dsRadioTabBuilder.anchorUnits(this)
                }

                radioTab.anchorXOffset?.apply {
                    dsRadioTabBuilder.anchorXOffset(this.toInt())
                }

                radioTab.anchorYOffset?.apply {
                    dsRadioTabBuilder.anchorYOffset(this.toInt())
                }

                radioTab.anchorIgnoreIfNotPresent?.apply {
                    dsRadioTabBuilder.anchorIgnoreIfNotPresent(this.toBoolean())
                }

                radioTab.anchorCaseSensitive?.apply {
                    dsRadioTabBuilder.anchorCaseSensitive(this.toBoolean())
                }

                // The first entry of tabGroupLabels is copied, the same as for ordinary tabs,
                // separately from the group's own groupLabel.
                radioTab.tabGroupLabels?.let {
                    if (radioTab.tabGroupLabels.isNotEmpty()) {
                        dsRadioTabBuilder.tabGroupLabel(radioTab.tabGroupLabels[0])
                    }
                }

                // groupLabel, groupRule, validationMessage and the min/max counts are set only
                // here, for tab groups.
                radioTab.groupLabel?.apply {
                    dsRadioTabBuilder.groupLabel(this)
                }

                radioTab.groupRule?.apply {
                    dsRadioTabBuilder.groupRule(this)
                }

                // minimumRequired and maximumAllowed are parsed with toInt: "1" gives 1, and text
                // that is not a whole number throws NumberFormatException.
                radioTab.minimumRequired?.apply {
                    dsRadioTabBuilder.minimumRequired(this.toInt())
                }

                radioTab.maximumAllowed?.apply {
                    dsRadioTabBuilder.maximumAllowed(this.toInt())
                }

                radioTab.tooltip?.apply {
                    dsRadioTabBuilder.tooltip(this)
                }

                radioTab.validationMessage?.apply {
                    dsRadioTabBuilder.validationMessage(this)
                }

                radioTab.conditionalParentLabel?.apply {
                    dsRadioTabBuilder.conditionalParentLabel(this)
                }

                radioTab.conditionalParentValue?.apply {
                    dsRadioTabBuilder.conditionalParentValue(this)
                }

                // Tab-group tabs add only tabId and errorDetails after build.
                val dsRadioTab = dsRadioTabBuilder.build()
                dsRadioTab.tabId = radioTab.tabId
                dsRadioTab.errorDetails = getErrorString(radioTab.errorDetails)

                dsRadioTabsList.add(dsRadioTab)
            }
        }

        // Returns an empty list when tabGroups is null; otherwise one tab per group, in source
        // order.
        return dsRadioTabsList
    }
}
