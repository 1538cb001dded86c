/*
 * Holds an envelope id, URI, status and status time; all start null, setters private.
 */
package com.dalvoza.androidsdk.domain.rest.model

class EnvelopeCreateResponse {
    var envelopeId: String? = null
        private set
    var uri: String? = null
        private set
    var statusDateTime: String? = null
        private set
    var status: String? = null
        private set
}
