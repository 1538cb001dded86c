package com.dalvoza.androidsdk.core.telemetry.models

/**
 * Defines the different signature adoption methods available during the signing process.
 *
 * @property method The string representation of the signature method.
 */
internal enum class SignAdoptionMethod(val method: String) {
    /**
     * Represents signing via an uploaded photo.
     */
    PHOTO("photo"),

    /**
     * Represents signing via a drawn signature.
     */
    DRAW("draw"),

    /**
     * Represents an unknown adoption method.
     */
    NONE("unknown"),
}
