package com.dalvoza.androidsdk.dsmodels

/**
 * description holds the lowercase form, while name stays the uppercase constant.
 */
enum class DSStampType(val description: String) {
    SIGNATURE("signature"),
    STAMP("stamp");
    companion object {
        val values = values() // cache to ensure we don't create a new array on every call
    }
}
