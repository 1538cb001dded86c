package com.dalvoza.androidsdk.dsmodels

import com.dalvoza.androidsdk.exceptions.DSEnvelopeException

/**
 * Model class to represent a text custom field in an envelope.
 *
 * @param fieldId The DocuSign generated custom field identifier.
 * @param name Organization-created name to identify the field.
 * @param value Input used to determine properties and content of the field.
 * @param required When set to true, the signer is required to fill in this custom field.
 * @param show Indicates whether or not the custom field shows.
 *
 */
data class DSTextCustomField(
    val fieldId: Long,
    val name: String,
    val value: String,
    val required: Boolean?,
    val show: Boolean?
) {

    /**
     * Builds a new [DSTextCustomField] instance
     */
    class Builder {

        var fieldId: Long? = null

        var name: String? = null

        var value: String? = null

        /**
         * Defaults to false, so build always passes a non-null show even though the model's show
         * is nullable.
         */
        var show: Boolean = false

        /**
         * Sets the fieldId for the custom field.
         *
         * @param fieldId The DocuSign generated custom field identifier. Required
         *
         *
         * @return The same builder object, on which this method is invoked on
         */
        fun fieldId(fieldId: Long) = apply { this.fieldId = fieldId }

        /**
         * Sets the name for the custom field.
         *
         * @param name Organization-created name to identify the field. Required
         *
         * @return The same builder object, on which this method is invoked on
         */
        fun name(name: String) = apply { this.name = name }

        /**
         * Sets the value for the custom field.
         *
         * @param value Input used to determine properties and content of the field. Required
         *
         * @return The same builder object, on which this method is invoked on
         */
        fun value(value: String) = apply { this.value = value }

        /**
         * Sets the show for the custom field.
         *
         * @param show Indicates whether or not the custom field shows.
         *
         * @return The same builder object, on which this method is invoked on
         */
        fun show(show: Boolean) = apply { this.show = show }

        /**
         * @return An instance of [DSTextCustomField]
         *
         * @throws [DSEnvelopeException] if fieldId, name or value is missing,
         * if the name exceeds 49 characters in length,
         * or if the value exceeds 100 characters in length
         */
        @Throws(DSEnvelopeException::class)
        fun build(): DSTextCustomField {
            // An empty name or value fails like a missing one, while a fieldId of 0 passes. All
            // three checks throw with code "19".
            if (fieldId == null || name.isNullOrEmpty() || value.isNullOrEmpty())
                throw DSEnvelopeException(
                    "19",
                    "fieldId, name, and value are required for textCustomFields"
                )

            // The null check above makes this assertion safe. The length counts UTF-16 chars, so
            // 49 passes and 50 throws.
            if (name!!.length > 49)
                throw DSEnvelopeException(
                    "19",
                    "CustomField's name must not exceed 49 characters in length."
                )

            // A value of exactly 100 characters is accepted.
            if (value!!.length > 100)
                throw DSEnvelopeException(
                    "19",
                    " CustomField's value must not exceed 100 characters in length."
                )

            // The builder has no setter for required, so it is always built as false.
            return DSTextCustomField(fieldId!!, name!!, value!!, false, show)
        }
    }
}
