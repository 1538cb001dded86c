package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.Tabs

/**
 * Converts the recipient tabs of an envelope into DSTab objects, one list per tab type.
 */
open class BaseEnvelopeDto {

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getLastNameTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val lastNameTabs = mutableListOf<DSTab>()
        // A null tab list yields an empty list, never null, so callers can iterate without a
        // check.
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
                // Position and size arrive as text and toInt() accepts only whole numbers, so a
                // value such as "12.5" throws NumberFormatException and aborts the whole list.
                // Fields that are null keep whatever default the builder has.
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
                // String.toBoolean() gives true only for "true" in any letter case; any other
                // non-null text sets the flag to false rather than leaving it unset.
                if (null != dsLastNameTab.getAnchorIgnoreIfNotPresent()) lastNameTab.anchorIgnoreIfNotPresent(
                    dsLastNameTab.getAnchorIgnoreIfNotPresent()?.toBoolean()!!
                )
                if (null != dsLastNameTab.getAnchorCaseSensitive()) lastNameTab.anchorCaseSensitive(
                    dsLastNameTab.getAnchorCaseSensitive()?.toBoolean()!!
                )
                // Only the first group label is carried over, and an empty list leaves the group
                // unset. A tab in several groups therefore keeps just one.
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
                val tab = lastNameTab.build()
                // The tab id and error details are set on the built tab, after build(), not
                // through the builder.
                tab.setTabId(dsLastNameTab.getTabId())
                tab.errorDetails = getErrorString(dsLastNameTab.getErrorDetails())
                lastNameTabs.add(tab)
            }
        }
        return lastNameTabs
    }

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getEmailAddressTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val emailTabs = mutableListOf<DSTab>()
        // A null list of email tabs yields an empty list. The mapping follows getLastNameTabs
        // field for field, differing only in the tab type.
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
                // Same whole-number rule as for last-name tabs: non-integer text throws
                // NumberFormatException.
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
                val tab = emailTab.build()
                tab.setTabId(emailAddress.getTabId())
                tab.errorDetails = getErrorString(emailAddress.getErrorDetails())
                emailTabs.add(tab)
            }
        }
        return emailTabs
    }
}
