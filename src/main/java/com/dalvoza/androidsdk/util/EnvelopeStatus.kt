/*
 * Maps envelope status strings to enum constants; getStatus matches exactly and falls back to
 * CREATED.
 */
package com.dalvoza.androidsdk.util

enum class EnvelopeStatus(val status: String) {
    CREATED("created"),
    SENT("sent"),
    DELIVERED("delivered"),
    SIGNED("signed"),
    COMPLETED("completed"),
    DECLINED("declined"),
    VOIDED("voided"),
    DELETED("deleted"),
    CORRECT("correct"),
    AUTHORITATIVECOPY("authoritativecopy"),
    AUTHFAILED("authfailed")
    ;

    companion object {
        val values: Array<EnvelopeStatus> = values()

        fun getStatus(status: String): EnvelopeStatus {
            val statues = EnvelopeStatus.values()
            // getOrElse(0) takes the first exact match, so an unknown or differently cased string
            // such as "Sent" yields CREATED.
            return statues.filter { it.status == status }.getOrElse(0) { CREATED }
        }
    }
}
