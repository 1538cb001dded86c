package com.dalvoza.androidsdk.core.util

/**
 * Enum class for Date Format's supported in DSM
 * */
enum class DSMDateFormat(val dateFormat: String) {

    /**
     * Patterns use Java date-format letters; MMM gives the locale's short month name.
     */
    MM_DD_YYYY("MM/dd/yyyy"),
    DD_MM_YY("dd-MM-yy"),
    DD_MM_YYYY("dd-MM-yyyy"),
    MMM_DD_YYYY("MMM-dd-yyyy"),
    YYYY_MM_DD("yyyy-MM-dd"),
    MMM_DD_YYYY_2("MMM dd, yyyy")
}
