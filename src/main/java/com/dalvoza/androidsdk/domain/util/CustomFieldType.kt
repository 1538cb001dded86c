/*
 * Defines two custom field kinds and caches the values array once.
 */
package com.dalvoza.androidsdk.domain.util

enum class CustomFieldType {
    TEXT, LIST;

    companion object {
        val values = CustomFieldType.values()
    }
}
