/*
 * Same four fields as the create response; each starts null and has a private setter.
 */
package com.dalvoza.androidsdk.domain.rest.model

class EnvelopeSyncResponse {
    var envelopeId: String? = null
        private set
    var uri: String? = null
        private set
    var statusDateTime: String? = null
        private set
    var status: String? = null
        private set
}
