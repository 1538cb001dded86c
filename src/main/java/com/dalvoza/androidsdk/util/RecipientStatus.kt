/*
 * Pairs each recipient status with its lowercase string and looks constants up by that string.
 */
package com.dalvoza.androidsdk.util

enum class RecipientStatus(val recipientStatus: String) {
    SENT("sent"),
    DELIVERED("delivered"),
    SIGNED("signed"),
    DECLINED("declined"),
    COMPLETED("completed"),
    CREATED("created"),
    FAXPENDING("faxpending"),
    AUTORESPONDED("autoresponded");

    companion object {
        val values: Array<RecipientStatus> = RecipientStatus.values()

        /**
         * Case-sensitive match: "signed" gives SIGNED, but "Signed" or null gives null.
         */
        fun getRecipientStatus(recipientStatus: String?): RecipientStatus? = values.filter {
            it.recipientStatus == recipientStatus
        }.firstOrNull()
    }
}
