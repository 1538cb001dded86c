package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.Tabs

/**
 * Maps approve and decline tabs from the eSignature model into DSTab objects.
 */
open class BaseEnvelopeDto {

    /**
     * Produces one APPROVE DSTab per approve tab, in the order of the source list.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    private fun getApproveTabs(
            envelopeRecipientTabs: Tabs,
            signerStatus: String?
    ): List<DSTab> {
        val tabs = mutableListOf<DSTab>()
        // A completed signer gets no approve tabs at all, so the result is an empty list. A null
        // status falls through and still maps the tabs.
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return tabs
        }
        // A null approveTabs list yields an empty result. The page number defaults to 1 and the
        // label to an empty string when they are absent.
        envelopeRecipientTabs.approveTabs?.forEach { approve ->
            val builder = DSTab.Builder()
                    .documentId(approve.documentId)
                    .recipientId(approve.recipientId)
                    .type(DSTabType.APPROVE)
                    .tabLabel(approve.tabLabel ?: "")
                    .pageNumber(approve.pageNumber?.toInt() ?: 1)

            // The position, size and offset values are numeric strings. toInt() throws
            // NumberFormatException for a value such as "10.5", which aborts the whole mapping.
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
            // toBoolean() gives true only for "true" in any letter case. Any other present value
            // sets the flag to false.
            approve.anchorIgnoreIfNotPresent?.let {
                builder.anchorIgnoreIfNotPresent(approve.anchorIgnoreIfNotPresent.toBoolean())
            }
            approve.anchorCaseSensitive?.let {
                builder.anchorCaseSensitive(approve.anchorCaseSensitive.toBoolean())
            }
            // Only the first group label is kept, and an empty list sets none.
            approve.tabGroupLabels?.let {
                if (approve.tabGroupLabels.isNotEmpty()) {
                    builder.tabGroupLabel(approve.tabGroupLabels[0])
                }
            }
            // A present label replaces the empty-string default set above.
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
            // tabId and errorDetails are set on the built tab rather than through the builder.
            tabs.add(builder.build().apply {
                this.tabId = approve.tabId
                errorDetails = getErrorString(approve.errorDetails)
            })
        }
        return tabs
    }

    /**
     * Uses the same mapping as the approve tabs, with the DECLINE type. A completed signer
     * likewise gets an empty list.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getDeclineTabs(
            envelopeRecipientTabs: Tabs,
            signerStatus: String?
    ): List<DSTab> {
        val tabs = mutableListOf<DSTab>()
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            return tabs
        }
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
            tabs.add(builder.build().apply {
                this.tabId = decline.tabId
                errorDetails = getErrorString(decline.errorDetails)
            })
        }
        return tabs
    }

}
