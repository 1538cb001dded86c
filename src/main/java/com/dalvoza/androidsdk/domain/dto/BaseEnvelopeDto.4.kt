package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.Checkbox
import com.dalvoza.esign.model.DateSigned
import com.dalvoza.esign.model.Tabs

/**
 * Open base class whose methods turn the recipient Tabs model into DSTab lists, one list per tab
 * kind.
 */
open class BaseEnvelopeDto {

    // Converts the recipient's date-signed tabs into DSTab objects
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getDateSignedTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val dateSignedTabs: MutableList<DSTab> = ArrayList()

        // A missing date-signed list gives an empty list, never null, so callers can iterate the
        // result without a check.
        if (envelopeRecipientTabs.dateSignedTabs == null) {
            return dateSignedTabs
        }

        for (dateSigned: DateSigned in envelopeRecipientTabs.dateSignedTabs) {
            // Missing label, name and value become "", and a missing page number becomes page 1.
            val tabBuilder: DSTab.Builder =
                DSTab.Builder().documentId(dateSigned.documentId)
                    .recipientId(dateSigned.recipientId).type(DSTabType.DATE_SIGNED)
                    .tabLabel(dateSigned.tabLabel ?: "").name(dateSigned.name ?: "")
                    .pageNumber(if (dateSigned.pageNumber != null) dateSigned.pageNumber.toInt() else 1)
                    .value(dateSigned.value ?: "")
            // Position, size and anchor fields are passed on only when present; otherwise the
            // builder keeps whatever it already holds.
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
            // Only the first group label is kept, and an empty list is skipped the same way as
            // null.
            if (dateSigned.tabGroupLabels != null && !dateSigned.tabGroupLabels.isEmpty()) {
                tabBuilder.tabGroupLabel(dateSigned.tabGroupLabels[0])
            }
            // The builder already holds this label, or "" from the chain above, so this sets the
            // same non-null value again.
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

            // These fields are set on the built DSTab, not through the builder.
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
        val checkboxTab: MutableList<DSTab> = java.util.ArrayList()

        // A missing checkbox list gives an empty list, never null.
        if (envelopeRecipientTabs.checkboxTabs == null) {
            return checkboxTab
        }

        for (tab: Checkbox in envelopeRecipientTabs.checkboxTabs) {
            // optional is the inverse of required: "true" gives false, "false" gives true, and a
            // missing value stays null.
            var optional: Boolean? = null
            if (tab.required != null) {
                optional = !tab.required.toBoolean()
            }

            // A null optional becomes false, so a checkbox without a required flag is treated as
            // required. A missing locked flag means unlocked. A missing selected value becomes the
            // string "false", so the tab value is never null.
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
            // As with date-signed tabs, only the first group label is carried over.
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
            // Unlike date-signed tabs, only tabId and errorDetails are copied after build, and
            // font fields are not set here.
            val dsTab: DSTab = tabBuilder.build()
            dsTab.tabId = tab.tabId
            dsTab.errorDetails = getErrorString(tab.errorDetails)
            checkboxTab.add(dsTab)
        }

        return checkboxTab
    }

}
