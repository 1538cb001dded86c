package com.dalvoza.androidsdk.dsmodels

import com.dalvoza.androidsdk.core.util.DSMUtils
import com.google.gson.JsonSyntaxException

/**
 * DSEnvelopeDefaults allows customized defaults of a default template to be defined.
 *
 * @property recipientDefaults Recipient Defaults.
 * @property emailSubject Email Subject Default.
 * @property emailBlurb Email Blurb Default.
 * @property envelopeTitle Generated Envelope Title Default.
 * @property tabValueDefaults Tab Value Defaults.
 * @property customFields A list of custom fields.
 */
data class DSEnvelopeDefaults(
        val recipientDefaults : List<DSRecipientDefault>? = null,
        val emailSubject : String? = null,
        val emailBlurb : String? = null,
        val envelopeTitle : String? = null,
        val tabValueDefaults : Map<String,Any>? = null,
        val customFields : DSCustomFields? = null
){
    companion object{
        /**
         * Parses the given JSON; returns null when it is not valid JSON.
         */
        @JvmStatic
        fun fromJSON(json : String): DSEnvelopeDefaults?{
            var envelopeDefaults: DSEnvelopeDefaults? = null

            // Only JsonSyntaxException is swallowed; any other exception thrown while parsing
            // reaches the caller.
            try{
                envelopeDefaults = DSMUtils.getGson().fromJson(json,
                        DSEnvelopeDefaults::class.java)
          }catch (exception : JsonSyntaxException){
            }

            // Null after a syntax error, and also whenever Gson itself returns null for the input.
            return envelopeDefaults
        }
    }

}
