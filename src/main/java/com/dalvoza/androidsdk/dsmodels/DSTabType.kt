/*
 * Enumerates tab kinds, each paired with a lowercase description, and splits them into supported
 * and unsupported groups. getTabTypeName gives a kind's type name, and isSupported reports whether
 * a kind belongs to the supported group.
 */
package com.dalvoza.androidsdk.dsmodels

enum class DSTabType(val description: String) {
    SIGNATURE("signature"),
    INITIALS("initials"),
    FIRST_NAME("first name"),
    LAST_NAME("last name"),
    TEXT("text"),
    FULL_NAME("full name"),
    COMPANY("company"),
    TITLE("title"),
    DATE_SIGNED("date signed"),
    CHECKBOX("checkbox"),
    LIST("list"),
    RADIO_GROUP("radio group"),
    RADIO("radio"),
    EMAIL_ADDRESS("email address"),
    TAB_GROUP("tabgroup"),

    // Unsupported tabs
    APPROVE("approve"),
    DATE("date"),
    DECLINE("decline"),
    EMAIL("email"),
    ENVELOPE_ID("envelope id"),
    FORMULA_TAB("formula"),
    NOTARIZE("notarize"),
    NOTE("note"),
    NUMBER("number"),
    SIGNER_ATTACHMENT("signer attachment"),
    SSN("ssn"),
    VIEW("view"),
    ZIP("zip");

    /**
     * values calls values() once and keeps the array, so callers don't get a fresh copy each time;
     * the shared array itself can still be changed.
     */
    companion object {
        // Cached copy of all tab types
        val values: Array<DSTabType> = values()
    }

    /**
     * Only SIGNATURE and INITIALS get custom names; every other constant returns its enum name, so
     * FIRST_NAME gives "FIRST_NAME", not its description "first name".
     */
    fun getTabTypeName(): String =
        when(this) {
            SIGNATURE -> "signhere"
            INITIALS -> "initialhere"
            else -> name
        }

    /**
     * Returns true exactly for the fifteen constants declared before DATE; APPROVE through ZIP
     * give false, so a new constant stays unsupported unless added here.
     */
    fun isSupported(): Boolean =
        this == SIGNATURE ||
        this == INITIALS ||
        this == FIRST_NAME ||
        this == LAST_NAME ||
        this == TEXT ||
        this == FULL_NAME ||
        this == COMPANY ||
        this == TITLE ||
        this == DATE_SIGNED ||
        this == CHECKBOX ||
        this == LIST ||
        this == RADIO_GROUP ||
        this == RADIO ||
        this == EMAIL_ADDRESS ||
        this == TAB_GROUP
}
