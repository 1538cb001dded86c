package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.FullName
import com.dalvoza.esign.model.Tabs

/**
 * Converts the text and full-name tab lists of a recipient's tabs into DSTab objects.
 */
open class BaseEnvelopeDto {
    /**
     * Returns one TEXT tab per text tab, in source order. When the recipient has no text tabs, the
     * list is empty.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getTextTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val tabs = ArrayList<DSTab>()

        // A null text-tab list is skipped, not treated as an error.
        envelopeRecipientTabs.textTabs?.let { textTabs ->
            for (textTab in textTabs) {
                // A "required" value other than "true" (case ignored) marks the tab optional, and
                // a missing one leaves it not optional. For example, "false" gives optional true
                // and "TRUE" gives false.
                val isOptional =
                    if (textTab.required != null) textTab.required?.toBoolean() == false
                    else null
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

                // Each optional field is passed to the builder only when present, so absent values
                // never reach it.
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
                // Only the first group label is kept. An empty list sets no group label at all.
                textTab.tabGroupLabels?.let {
                    if (textTab.tabGroupLabels.isNotEmpty()) {
                        tabBuilder.tabGroupLabel(textTab.tabGroupLabels[0])
                    }
                }
                // A non-null label is set again here over the same value given above. When the
                // label is null, the empty-string default stays.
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

                // These fields are set on the built tab and copied as they are, so a missing
                // source value is stored as null instead of a default.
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

    /**
     * Returns one FULL_NAME tab per full-name tab, in source order. When the recipient has no
     * full-name tabs, the list is empty.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getFullNameTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val tabs = ArrayList<DSTab>()

        envelopeRecipientTabs.fullNameTabs?.let { fullNameTabs ->
            for (fullNameTab: FullName in fullNameTabs) {
                // Unlike text tabs, optional and locked are not set here, and neither are length,
                // auto-size or font fields.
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

                val dsTab = tabBuilder.build()
                dsTab.tabId = fullNameTab.tabId
                // Of the fields set after building, only the id and error details are copied for
                // full-name tabs.
                dsTab.errorDetails = getErrorString(fullNameTab.errorDetails)
                tabs.add(dsTab)
            }
        }
        return tabs
    }

}
