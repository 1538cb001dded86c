package com.dalvoza.androidsdk.core.telemetry.models

/**
 * Defines different types of signers involved in the signing process.
 *
 * @property type The string representation of the signer type.
 */
internal enum class SignerType(val type: String) {
    /**
     * Represents a signer who physically signs in the same location as the sender.
     */
    IN_PERSON_SIGNER("InPersonSigner"),
    /**
     * Represents a signer who signs remotely from a different location.
     */
    REMOTE_SIGNER("RemoteSigner"),
    /**
     * Represents a recipient who does not have a signing role but must receive a copy of the document.
     */
    CARBON_COPY("CarbonCopy"),
    /**
     * Represents an unknown signer type.
     */
    NONE("Unknown"),
}
