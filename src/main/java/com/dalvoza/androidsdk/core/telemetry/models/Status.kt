package com.dalvoza.androidsdk.core.telemetry.models

/**
 * Represents a yes/no status value used in telemetry data.
 *
 * This enum provides two possible values for a specific status or condition.
 *
 * @property state The string representation of the status.
 */
internal enum class Status(val state: String) {
    /**
     * Indicates a positive or affirmative status (yes).
     */
    YES("yes"),

    /**
     * Indicates a negative or non-affirmative status (no).
     */
    NO("no"),
}
