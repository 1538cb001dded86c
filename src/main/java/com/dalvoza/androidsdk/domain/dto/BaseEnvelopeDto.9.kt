package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.Tabs

/**
 * Open base for envelope DTOs. Both converters follow the same rules: a completed signer gets an
 * empty list, and null optional fields are left unset on the builder.
 */
open class BaseEnvelopeDto {

    // Turns the recipient's formula tabs into DSTab objects; a completed signer gets none.
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getFormulaTabs(
        envelopeRecipientTabs: Tabs,
        signerStatus: String?
    ): List<DSTab> {
        val tabs = mutableListOf<DSTab>()

        // A null status is not treated as completed, so that recipient's tabs are still converted.
        if (signerStatus != null) {
            if (signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
                return tabs
            }
        }

        // A null formulaTabs list gives an empty result instead of failing.
        for (formulaTabs in envelopeRecipientTabs.formulaTabs.orEmpty()) {

            // The label starts as "" so a tab with no label still gets a non-null one. It is
            // replaced further down when tabLabel is present.
            val dst = DSTab.Builder()
                .documentId(formulaTabs.documentId)
                .recipientId(formulaTabs.recipientId)
                .type(DSTabType.FORMULA_TAB)
                .tabLabel(formulaTabs.tabLabel ?: "")

            // A missing page number falls back to page 1, so "3" gives page 3 and null gives page
            // 1.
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
                // Only "true" in any letter case becomes true. Any other text becomes false.
                dst.anchorIgnoreIfNotPresent(formulaTabs.anchorIgnoreIfNotPresent.toBoolean())
            }

            if (formulaTabs.anchorCaseSensitive != null) {
                dst.anchorCaseSensitive(formulaTabs.anchorCaseSensitive.toBoolean())
            }


            // Only the first group label is kept, so ["a", "b"] gives "a". An empty list leaves
            // the group unset.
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

            // The tab ID, payments flag and error details are set on the built tab, not through
            // the builder.
            val dsTab = dst.build()

            dsTab.tabId = formulaTabs.tabId
            // The flag only checks that payment details exist, not what they contain.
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
        val tabs = mutableListOf<DSTab>()

        if (signerStatus != null) {
            if (signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
                return tabs
            }
        }

        // A null envelopeIdTabs list gives an empty result.
        for (envelopeIdTab in envelopeRecipientTabs.envelopeIdTabs.orEmpty()) {

            val dst = DSTab.Builder()
                .documentId(envelopeIdTab.documentId)
                .recipientId(envelopeIdTab.recipientId)
                .type(DSTabType.ENVELOPE_ID)
                .tabLabel(envelopeIdTab.tabLabel ?: "")

            // A missing page number falls back to page 1, as for formula tabs.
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

            // Only the first group label is kept. An empty list leaves it unset.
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

            val dsTab = dst.build()

            // Unlike formula tabs, these tabs never set paymentsAvailable here.
            dsTab.tabId = envelopeIdTab.tabId

            dsTab.errorDetails = getErrorString(envelopeIdTab.errorDetails)

            tabs.add(dsTab)
        }
        return tabs
    }
}
