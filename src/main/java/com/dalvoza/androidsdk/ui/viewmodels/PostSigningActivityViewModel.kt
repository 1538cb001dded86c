/*
 * Holds an envelope and its current signer for the post-signing screen; both fields are public
 * (@JvmField), mutable and start null.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import androidx.lifecycle.ViewModel

import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient

class PostSigningActivityViewModel : ViewModel() {
    @JvmField
    var envelope: DSEnvelope? = null
    @JvmField
    var currentSigner: DSEnvelopeRecipient? = null
}
