package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.Note
import com.dalvoza.esign.model.Tabs

open class BaseEnvelopeDto () {

    /**
     * Builds note tabs for one recipient. Returns an empty list when the recipient is completed or
     * the envelope has no note tabs.
     */
    private fun getNoteTabs(tabs: Tabs, status: String?): List<DSTab> {
        val tabList = mutableListOf<DSTab>()
        // Tabs of completed recipients are skipped
        if (status != null && status.equals(RecipientStatus.COMPLETED.recipientStatus)){
            return tabList
        }

        // With no note tabs the result stays empty.
        tabs.noteTabs?.let {
            for (noteTab in it) {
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
                            // toBoolean() is true only for "true" in any letter case. Any other
                            // string gives false.
                            this.anchorIgnoreIfNotPresent(noteTab.anchorIgnoreIfNotPresent.toBoolean())
                        }
                        noteTab.anchorCaseSensitive?.let {
                            this.anchorCaseSensitive(noteTab.anchorCaseSensitive.toBoolean())
                        }
                        // Only the first group label is kept. An empty list leaves the group label
                        // unset.
                        noteTab.tabGroupLabels?.let {
                            if (noteTab.tabGroupLabels.isNotEmpty()) {
                                this.tabGroupLabel(noteTab.tabGroupLabels[0])
                            }
                        }
                        // This overwrites the empty-string label set above when a label exists.
                        // The builder therefore always gets a non-null label.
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
                // The tab id and error details are set on the built tab, not through the builder.
                tab.tabId = noteTab.tabId
                tab.errorDetails = getErrorString(noteTab.errorDetails)
                tabList.add(tab)
            }
        }

        return tabList
    }

    /**
     * Builds number tabs for one recipient, with the same skipping and defaults as note tabs. A
     * missing name becomes an empty string.
     */
    private fun getNumberTabs(tabs: Tabs, status: String?): List<DSTab> {
        val tabList = mutableListOf<DSTab>()
        // Tabs of completed recipients are skipped
        if (status != null && status.equals(RecipientStatus.COMPLETED.recipientStatus)){
            return tabList
        }

        tabs.numberTabs?.let {
            for (numberTab in it) {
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
                        // Only the first group label is kept. An empty list leaves the group label
                        // unset.
                        numberTab.tabGroupLabels?.let {
                            if (numberTab.tabGroupLabels.isNotEmpty()) {
                                this.tabGroupLabel(numberTab.tabGroupLabels[0])
                            }
                        }
                        // This replaces the empty-string fallback label when a label exists.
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
                // The tab id and error details are set after build, not through the builder.
                tab.tabId = numberTab.tabId
                tab.errorDetails = getErrorString(numberTab.errorDetails)
                tabList.add(tab)
            }
        }

        return tabList
    }

}
