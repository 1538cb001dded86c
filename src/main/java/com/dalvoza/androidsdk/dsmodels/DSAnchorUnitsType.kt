package com.dalvoza.androidsdk.dsmodels

/**
 * Units of a tab's anchor offsets, named as the REST API spells them.
 */
@Suppress("EnumEntryName")
enum class DSAnchorUnitsType {
    pixels,
    mms,
    cms,
    inches
}
