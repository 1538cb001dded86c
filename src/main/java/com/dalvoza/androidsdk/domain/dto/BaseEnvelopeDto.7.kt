package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.RadioGroup
import com.dalvoza.esign.model.Tabs

open class BaseEnvelopeDto {

    /**
     * Converts [Tabs] to list of [DSTab] for [RadioGroup]
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getRadioTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val dsTabs = mutableListOf<DSTab>()

        for (radioGroupTab in envelopeRecipientTabs.radioGroupTabs ?: emptyList()) {
            // Each radio button becomes its own DSTab, and it takes its document, recipient, group
            // name, tooltip and conditional fields from the enclosing group. A null group or radio
            // list adds nothing.
            for (radio in radioGroupTab.radios ?: emptyList()) {
                val tab = DSTab.Builder().documentId(radioGroupTab.documentId)
                    .recipientId(radioGroupTab.recipientId).type(DSTabType.RADIO).height(0).width(0)
                    .name(radio.value ?: "").pageNumber(radio.pageNumber?.toInt() ?: 1)
                    .locked(radio.locked?.toBoolean() ?: false)
                    .groupName(radioGroupTab.groupName ?: "")
                    .value(radio.selected ?: "false")
                    .optional(radio.required?.toBoolean()?.not() ?: false)
                // Position and anchor values are set only when present, so the builder keeps its
                // own defaults otherwise.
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
                if (radioGroupTab.tooltip != null) tab.tooltip(radioGroupTab.tooltip)
                if (radioGroupTab.conditionalParentLabel != null) tab.conditionalParentLabel(
                    radioGroupTab.conditionalParentLabel
                )
                if (radioGroupTab.conditionalParentValue != null) tab.conditionalParentValue(
                    radioGroupTab.conditionalParentValue
                )
                val dsTab = tab.build()
                // The tab ID and error details are assigned after build() rather than through the
                // builder.
                dsTab.tabId = radio.tabId
                dsTab.errorDetails = getErrorString(radio.errorDetails)
                dsTabs.add(dsTab)
            }
        }

        return dsTabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    private fun getEmailTabs(envelopeRecipientTabs: Tabs, signerStatus: String?): List<DSTab> {
        val dsTabs = mutableListOf<DSTab>()

        // A signer who has already completed gets no email tabs
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus) {
            // Returns an empty list, never null, so callers can merge results without checks.
            return dsTabs
        }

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
            // Only the first tab group label is kept, and any others are dropped.
            if (email.tabGroupLabels != null && email.tabGroupLabels.isNotEmpty()) tab.tabGroupLabel(
                email.tabGroupLabels[0]
            )
            if (email.tabLabel != null) tab.tabLabel(email.tabLabel)
            if (email.tooltip != null) tab.tooltip(email.tooltip)
            if (email.conditionalParentLabel != null) tab.conditionalParentLabel(email.conditionalParentLabel)
            if (email.conditionalParentValue != null) tab.conditionalParentValue(email.conditionalParentValue)
            val dsTab = tab.build()
            dsTab.tabId = email.tabId
            dsTab.errorDetails = getErrorString(email.errorDetails)
            dsTabs.add(dsTab)
        }

        return dsTabs
    }

}
