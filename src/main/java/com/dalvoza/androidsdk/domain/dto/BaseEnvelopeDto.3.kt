package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.Tabs

/**
 * Maps tab lists from the eSignature REST model into DSTab objects. Each converter handles one tab
 * type and fills the same set of fields.
 */
open class BaseEnvelopeDto {

    // Converts the company tabs of a recipient's tabs into DSTab objects.
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getCompanyTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val companyDs = ArrayList<DSTab>()
        val companyTabs = envelopeRecipientTabs.companyTabs
        // A null tab list yields an empty list, never null.
        if (companyTabs != null) {
            for (companyTab in companyTabs) {
                var required: Boolean? = null
                // The required flag is inverted into optional. "true" in any case gives optional
                // false, and any other non-null text gives optional true. A missing value falls
                // back to optional false below.
                if (companyTab.required != null) required = !companyTab.required.toBoolean()
                // A missing label, name or value becomes an empty string, and a missing page
                // number becomes page 1. Locked is true only for "true" in any case.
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
                // Integer.parseInt throws NumberFormatException on non-integer text such as
                // "12.5", which aborts the whole list rather than skipping the tab. An absent
                // field leaves the builder's own value in place.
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
                // Only the first group label is kept, and an empty list sets none.
                if (companyTab.tabGroupLabels != null && !companyTab.tabGroupLabels.isEmpty()) companyDsTabBuilder.tabGroupLabel(companyTab.tabGroupLabels[0])
                if (companyTab.tabLabel != null) companyDsTabBuilder.tabLabel(companyTab.tabLabel)
                if (companyTab.tooltip != null) companyDsTabBuilder.tooltip(companyTab.tooltip)
                if (companyTab.conditionalParentLabel != null) companyDsTabBuilder.conditionalParentLabel(companyTab.conditionalParentLabel)
                if (companyTab.conditionalParentValue != null) companyDsTabBuilder.conditionalParentValue(companyTab.conditionalParentValue)
                val companyDsTab = companyDsTabBuilder.build()

                // The tabId and errorDetails are assigned on the built tab, not through the
                // builder.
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
        val titleDs = ArrayList<DSTab>()
        val titleTabs = envelopeRecipientTabs.titleTabs
        // A null tab list yields an empty list, never null.
        if (titleTabs != null) {
            for (titleTab in titleTabs) {
                var required: Boolean? = null
                // Inverted as for company tabs: "true" gives optional false, other text gives
                // optional true, and null gives optional false.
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
                // A non-integer string throws NumberFormatException here and ends the whole
                // conversion.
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
                // Only the first group label is kept.
                if (titleTab.tabGroupLabels != null && !titleTab.tabGroupLabels.isEmpty()) titleDsTabBuilder.tabGroupLabel(titleTab.tabGroupLabels[0])
                if (titleTab.tabLabel != null) titleDsTabBuilder.tabLabel(titleTab.tabLabel)
                if (titleTab.tooltip != null) titleDsTabBuilder.tooltip(titleTab.tooltip)
                if (titleTab.conditionalParentLabel != null) titleDsTabBuilder.conditionalParentLabel(titleTab.conditionalParentLabel)
                if (titleTab.conditionalParentValue != null) titleDsTabBuilder.conditionalParentValue(titleTab.conditionalParentValue)
                val titleDsTab = titleDsTabBuilder.build()

                titleDsTab.tabId = titleTab.tabId
                titleDsTab.errorDetails = getErrorString(titleTab.errorDetails)
                titleDs.add(titleDsTab)
            }
        }
        return titleDs
    }

}
