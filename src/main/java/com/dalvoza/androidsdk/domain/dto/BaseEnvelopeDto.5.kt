package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabListItem
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.FirstName
import com.dalvoza.esign.model.ListItem
import com.dalvoza.esign.model.Tabs

// Builds the DSTab lists for list tabs and first-name tabs from an envelope's tabs.
open class BaseEnvelopeDto {

    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getListTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val dsTabs: MutableList<DSTab> = mutableListOf()

        // A null listTabs gives an empty list rather than null.
        envelopeRecipientTabs.listTabs?.forEach {
            val optional = if (it.required != null) {
                !it.required.toBoolean()
            } else {
                null
            }

            val builder = DSTab.Builder().apply {
                documentId(it.documentId)
                recipientId(it.recipientId)
                type(DSTabType.LIST)
                tabLabel(it.tabLabel ?: "")
                // A missing page number places the tab on page 1.
                pageNumber(it.pageNumber?.toInt() ?: 1)
                // getTabListItems takes non-null arguments, so each list tab needs a tabId and a
                // listItems list here.
                listItems(getTabListItems(it.tabId, it.listItems))
                optional(optional ?: false)
                locked(it.locked?.toBoolean() ?: false)
                value(it.value ?: "")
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
                // Only the first group label is kept. An empty or null list sets no group label.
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

            // tabId and errorDetails are set on the built tab, not through the builder.
            val dsTab = builder.build().apply {
                tabId = it.tabId
                errorDetails = getErrorString(it.errorDetails)
            }

            dsTabs.add(dsTab)
        }

        return dsTabs
    }

    /**
     * Every item gets the id of its parent list tab, so items from different list tabs stay apart.
     */
    private fun getTabListItems(listTabId: String, listItems: List<ListItem>): ArrayList<DSTabListItem> {
        val dsTabListItems = arrayListOf<DSTabListItem>()

        listItems.forEach {
            dsTabListItems.add(
                DSTabListItem(listTabId, it.text, it.value,
                    if (it.selected != null) {
                        // String.toBoolean is true only for "true", ignoring case. Any other text
                        // reads as false, the same as a missing flag.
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
        val firstNameTabs: MutableList<DSTab> = mutableListOf()

        // First-name tabs set name but no optional, locked or list items, so those keep the
        // builder defaults.
        envelopeRecipientTabs.firstNameTabs?.forEach { it: FirstName ->
            val builder = DSTab.Builder().apply {
                documentId(it.documentId)
                recipientId(it.recipientId)
                type(DSTabType.FIRST_NAME)
                tabLabel(it.tabLabel ?: "")
                name(it.name ?: "")
                pageNumber(it.pageNumber?.toInt() ?: 1)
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

            val dsTab = builder.build().apply {
                tabId = it.tabId
                errorDetails = getErrorString(it.errorDetails)
            }

            firstNameTabs.add(dsTab)
        }

        return firstNameTabs
    }

}
