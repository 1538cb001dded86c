package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.Tabs

/**
 * Turns the eSign Tabs of one recipient into DSTab lists, one method per tab kind.
 */
open class BaseEnvelopeDto {

    /**
     * Returns a new mutable list on every call. It is empty when the signer is completed or the
     * envelope has no signer attachment tabs.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getSignerAttachmentTabs(
        envelopeRecipientTabs: Tabs, signerStatus: String?
    ): List<DSTab> {
        val signerAttachments = mutableListOf<DSTab>()

        // A signer whose status is completed gets no attachment tabs, so an empty list is
        // returned. A null status is not treated as completed.
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return signerAttachments
        }

        if (envelopeRecipientTabs.signerAttachmentTabs == null) return signerAttachments

        for (item in envelopeRecipientTabs.signerAttachmentTabs) {
            // A missing page number defaults to page 1. A missing label or name becomes an empty
            // string.
            val dsTab =
                DSTab.Builder().documentId(item.documentId).recipientId(item.recipientId).type(
                    DSTabType.SIGNER_ATTACHMENT
                ).tabLabel(item.tabLabel ?: "").name(item.name ?: "")
                    .pageNumber(item.pageNumber?.toInt() ?: 1)

            // Each optional field is copied only when present, so absent values keep the builder's
            // own defaults.
            if (item.xPosition != null) dsTab.xPosition(item.xPosition.toInt())
            if (item.yPosition != null) dsTab.yPosition(item.yPosition.toInt())
            if (item.height != null) dsTab.height(item.height.toInt())
            if (item.width != null) dsTab.width(item.width.toInt())
            if (item.anchorString != null) dsTab.anchorString(item.anchorString)
            if (item.anchorUnits != null) dsTab.anchorUnits(item.anchorUnits)
            if (item.anchorXOffset != null) dsTab.anchorXOffset(item.anchorXOffset.toInt())
            if (item.anchorYOffset != null) dsTab.anchorYOffset(item.anchorYOffset.toInt())
            // String.toBoolean gives true only for "true" in any letter case. Any other non-null
            // text becomes false.
            if (item.anchorIgnoreIfNotPresent != null) dsTab.anchorIgnoreIfNotPresent(item.anchorIgnoreIfNotPresent.toBoolean())
            if (item.anchorCaseSensitive != null) dsTab.anchorCaseSensitive(item.anchorCaseSensitive.toBoolean())
            // Only the first group label is carried over. A null or empty list leaves the group
            // label unset.
            if (item.tabGroupLabels != null && !item.tabGroupLabels.isEmpty()) dsTab.tabGroupLabel(
                item.tabGroupLabels[0]
            )
            if (item.tabLabel != null) dsTab.tabLabel(item.tabLabel)
            if (item.tooltip != null) dsTab.tooltip(item.tooltip)
            if (item.conditionalParentLabel != null) dsTab.conditionalParentLabel(item.conditionalParentLabel)
            if (item.conditionalParentValue != null) dsTab.conditionalParentValue(item.conditionalParentValue)

            // tabId and errorDetails are set on the built tab, not through the builder chain. The
            // tab is added only after both are assigned.
            dsTab.build().apply {
                tabId = item.tabId
                errorDetails = getErrorString(item.errorDetails)
                signerAttachments.add(this)
            }
        }

        return signerAttachments
    }

    /**
     * Follows the same rules as getSignerAttachmentTabs but for SSN tabs, and sets no name.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getSSNTabs(
        envelopeRecipientTabs: Tabs, signerStatus: String?
    ): List<DSTab> {
        val ssnTabs = mutableListOf<DSTab>()
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return ssnTabs
        }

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

            dsTab.build().apply {
                tabId = item.tabId
                errorDetails = getErrorString(item.errorDetails)
                ssnTabs.add(this)
            }
        }

        return ssnTabs
    }

}
