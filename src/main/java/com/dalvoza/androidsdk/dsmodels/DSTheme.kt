package com.dalvoza.androidsdk.dsmodels

/**
 * Theme of the SDK's screens: light, dark, or the system's choice.
 */
enum class DSTheme {
    LIGHT,
    DARK,
    SYSTEM
}
