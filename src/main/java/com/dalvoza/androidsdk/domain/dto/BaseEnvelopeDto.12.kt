package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.Tabs

// Turns the zip tabs and tab groups of a recipient's envelope tabs into DSTab objects.
// Uses this member, declared elsewhere in the class:
//   private fun getErrorString(errorDetails: ErrorDetails): String
internal open class BaseEnvelopeDto {

    /**
     * Builds one ZIP DSTab per entry in zipTabs, keeping the source order. Returns an empty list
     * when zipTabs is null or the signer has already completed.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getZipTabs(
            envelopeRecipientTabs: Tabs,
            signerStatus: String?): List<DSTab> {
        val dsZipTabList = mutableListOf<DSTab>()
        // A completed signer gets no zip tabs at all, whatever zipTabs holds. A null status falls
        // through and the tabs are still mapped.
        if (signerStatus != null && signerStatus == RecipientStatus.COMPLETED.recipientStatus)
            return dsZipTabList

        envelopeRecipientTabs.zipTabs?.let {
            for (zipTab in it) {
                val dsZipTabBuilder = DSTab.Builder()
                        .documentId(zipTab.documentId)
                        .recipientId(zipTab.recipientId)
                        .type(DSTabType.ZIP)
                        .tabLabel(zipTab.tabLabel ?: "")
                        .pageNumber(zipTab.pageNumber?.toInt() ?: 1)

                zipTab.xPosition?.apply {
                    dsZipTabBuilder.xPosition(this.toInt())
                }

                zipTab.yPosition?.apply {
                    dsZipTabBuilder.yPosition(this.toInt())
                }

                zipTab.height?.apply {
                    dsZipTabBuilder.height(this.toInt())
                }

                zipTab.width?.apply {
                    dsZipTabBuilder.width(this.toInt())
                }

                zipTab.anchorString?.apply {
                    dsZipTabBuilder.anchorString(this)
                }

                zipTab.anchorUnits?.apply {
                    dsZipTabBuilder.anchorUnits(this)
                }

                zipTab.anchorXOffset?.apply {
                    dsZipTabBuilder.anchorXOffset(this.toInt())
                }

                zipTab.anchorYOffset?.apply {
                    dsZipTabBuilder.anchorYOffset(this.toInt())
                }

                zipTab.anchorIgnoreIfNotPresent?.apply {
                    // The value here is a String, and toBoolean() gives true only for "true" in
                    // any letter case. Any other text becomes false rather than failing.
                    dsZipTabBuilder.anchorIgnoreIfNotPresent(this.toBoolean())
                }

                zipTab.anchorCaseSensitive?.apply {
                    dsZipTabBuilder.anchorCaseSensitive(this.toBoolean())
                }

                zipTab.tabGroupLabels?.let {
                    // Only the first tab group label is kept. An empty list leaves the builder's
                    // label unset.
                    if (zipTab.tabGroupLabels.isNotEmpty()) {
                        dsZipTabBuilder.tabGroupLabel(zipTab.tabGroupLabels[0])
                    }
                }

                // This overwrites the "" set above, so the "" stays only when tabLabel is null.
                zipTab.tabLabel?.apply {
                    dsZipTabBuilder.tabLabel(this)
                }

                zipTab.tooltip?.apply {
                    dsZipTabBuilder.tooltip(this)
                }

                zipTab.conditionalParentLabel?.apply {
                    dsZipTabBuilder.conditionalParentLabel(this)
                }

                zipTab.conditionalParentValue?.apply {
                    dsZipTabBuilder.conditionalParentValue(this)
                }

                val dsZipTab = dsZipTabBuilder.build()
                // tabId and errorDetails are not builder fields, so they are set on the built tab
                // afterwards.
                dsZipTab.tabId = zipTab.tabId
                dsZipTab.errorDetails = getErrorString(zipTab.errorDetails)

                dsZipTabList.add(dsZipTab)
            }
        }

        return dsZipTabList
    }

    /**
     * Builds one TAB_GROUP DSTab per entry in tabGroups, in source order. Unlike getZipTabs, it
     * has no signer status check, so tab groups are mapped even for a completed signer.
     */
    @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
    fun getTabGroupTabs(envelopeRecipientTabs: Tabs): List<DSTab> {
        val dsRadioTabsList = mutableListOf<DSTab>()
        envelopeRecipientTabs.tabGroups?.let {
            for (radioTab in it) {
                val dsRadioTabBuilder = DSTab.Builder()
                        .documentId(radioTab.documentId)
                        .recipientId(radioTab.recipientId)
                        .type(DSTabType.TAB_GROUP)
                        .pageNumber(radioTab.pageNumber?.toInt() ?: 1)

                radioTab.xPosition?.apply {
                    dsRadioTabBuilder.xPosition(this.toInt())
                }

                radioTab.yPosition?.apply {
                    dsRadioTabBuilder.yPosition(this.toInt())
                }

                radioTab.height?.apply {
                    dsRadioTabBuilder.height(this.toInt())
                }

                radioTab.width?.apply {
                    dsRadioTabBuilder.width(this.toInt())
                }

                radioTab.anchorString?.apply {
                    dsRadioTabBuilder.anchorString(this)
                }

                radioTab.anchorUnits?.apply {
                    dsRadioTabBuilder.anchorUnits(this)
                }

                radioTab.anchorXOffset?.apply {
                    dsRadioTabBuilder.anchorXOffset(this.toInt())
                }

                radioTab.anchorYOffset?.apply {
                    dsRadioTabBuilder.anchorYOffset(this.toInt())
                }

                radioTab.anchorIgnoreIfNotPresent?.apply {
                    dsRadioTabBuilder.anchorIgnoreIfNotPresent(this.toBoolean())
                }

                radioTab.anchorCaseSensitive?.apply {
                    dsRadioTabBuilder.anchorCaseSensitive(this.toBoolean())
                }

                radioTab.tabGroupLabels?.let {
                    if (radioTab.tabGroupLabels.isNotEmpty()) {
                        dsRadioTabBuilder.tabGroupLabel(radioTab.tabGroupLabels[0])
                    }
                }

                radioTab.groupLabel?.apply {
                    dsRadioTabBuilder.groupLabel(this)
                }

                radioTab.groupRule?.apply {
                    dsRadioTabBuilder.groupRule(this)
                }

                // minimumRequired and maximumAllowed are each set only when present. The code
                // applies no check that the minimum is not above the maximum.
                radioTab.minimumRequired?.apply {
                    dsRadioTabBuilder.minimumRequired(this.toInt())
                }

                radioTab.maximumAllowed?.apply {
                    dsRadioTabBuilder.maximumAllowed(this.toInt())
                }

                radioTab.tooltip?.apply {
                    dsRadioTabBuilder.tooltip(this)
                }

                radioTab.validationMessage?.apply {
                    dsRadioTabBuilder.validationMessage(this)
                }

                radioTab.conditionalParentLabel?.apply {
                    dsRadioTabBuilder.conditionalParentLabel(this)
                }

                radioTab.conditionalParentValue?.apply {
                    dsRadioTabBuilder.conditionalParentValue(this)
                }

                val dsRadioTab = dsRadioTabBuilder.build()
                dsRadioTab.tabId = radioTab.tabId
                dsRadioTab.errorDetails = getErrorString(radioTab.errorDetails)

                dsRadioTabsList.add(dsRadioTab)
            }
        }

        return dsRadioTabsList
    }

}
