/*
 * Pairs an envelope identifier with a signer recipient type; either may be null.
 */
package com.dalvoza.androidsdk.connector.data

data class SigningInfo(val envelopeId: String?, val signerRecipientType: String?)
