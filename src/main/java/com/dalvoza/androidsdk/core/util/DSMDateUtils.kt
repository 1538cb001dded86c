/*
 * Parses and formats dates with one shared UTC pattern that carries milliseconds, and builds
 * display patterns from account settings. Parsing and formatting all go through the same
 * formatter, and failures are logged rather than thrown.
 */
package com.dalvoza.androidsdk.core.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DSMDateUtils {
    companion object {
        private var TAG = DSMDateUtils::class.java.simpleName

        /**
         * The pattern has no zone marker, so formatInUTC appends "Z" itself.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * Returns null when the input is null or cannot be parsed.
         */
        fun getDate(dateString: String?): Date? {
            var date: Date? = null
            try {
                if (dateString != null) {
                    date = DATE_FORMAT.parse(dateString)
                }
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error in getting Date from dateString: ${e.message}")
            }

            return date
        }

        val todaysDate: Date get() {
            var updatedDate: Date? = null
            try {
                val date = DATE_FORMAT.format(Date())
                updatedDate = DATE_FORMAT.parse(date)
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error in getting Date with UTC TimeZone")
            }
            // Falls back to the current Date if the format-and-parse round trip fails.
            return updatedDate ?: Date()
        }

        fun format(date: Date): String {
            return DATE_FORMAT.format(date)
        }

        fun formatInUTC(date: Date): String {
            return DATE_FORMAT.format(date) + "Z"
        }

        /**
         * Example: "MM/dd/yyyy", "HH:mm", "true" gives "MM/dd/yyyy | HH:mm a z". If the combined
         * pattern is invalid, the time and " z" are dropped, but " a" is still appended.
         */
        fun getAccountDateFormat(dateFormat: String, timeFormat: String?, showAMPM: String?): String {
            var yyyyMMdd = dateFormat
            var isValid = false
            if (timeFormat != null && timeFormat.lowercase(Locale.getDefault()) != "none") {
                yyyyMMdd = "$yyyyMMdd | $timeFormat"
                isValid = isValidDateFormat(yyyyMMdd)
                if (!isValid) {
                    yyyyMMdd = dateFormat
                }
            }
            if (showAMPM != null && showAMPM == "true") yyyyMMdd = "$yyyyMMdd a"
            if (timeFormat != null && timeFormat.lowercase(Locale.getDefault()) != "none" && isValid) yyyyMMdd = "$yyyyMMdd z"
            return yyyyMMdd
        }

        fun isValidDateFormat(dateFormat: String): Boolean {
            return try {
                // The SimpleDateFormat constructor throws on an illegal pattern, so building one
                // works as the validity test.
                SimpleDateFormat(dateFormat, Locale.getDefault())
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
