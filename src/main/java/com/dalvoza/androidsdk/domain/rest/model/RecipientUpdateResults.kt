package com.dalvoza.androidsdk.domain.rest.model

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.core.util.Generated
import com.dalvoza.androidsdk.domain.dto.BaseEnvelopeDto
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.esign.model.ErrorDetails
import com.dalvoza.esign.model.Tabs

@Generated
class RecipientUpdateResults {
    var recipientId: String? = null
        private set
    var tabs: Tabs? = null
        private set
    var errorDetails: ErrorDetails? = null
        private set

    /**
     * Generate a string representation from the errors
     *
     * @return the error string
     */
    val errorFromTabs: String
        @Throws(DSMEnvelopeException::class, DSEnvelopeException::class)
        get() {
            val dsmTabs: List<DSTab>? = BaseEnvelopeDto().buildTabsFromApi(tabs, null)
            val errorMessage = StringBuilder()
            if (dsmTabs != null) {
                for (tab in dsmTabs) {
                    if (tab.errorDetails != null) {
                        errorMessage.append(tab.errorDetails).append(" ")
                    }
                }
            }
            return errorMessage.toString()
        }
}
