/*
 * Mutable data for one tab list entry and whether it is selected.
 */
package com.dalvoza.androidsdk.dsmodels

data class DSTabListItem(
    var templateTabId: String,
    var text: String,
    var value: String,
    var selected: Boolean
)
