/*
 * Defines a closed set of offline signing events, so a `when` over DSMOfflineEvent can be
 * exhaustive without an else branch.
 */
package com.dalvoza.androidsdk.connector.offline

import com.dalvoza.androidsdk.connector.data.SigningInfo

sealed class DSMOfflineEvent {
    /**
     * Start and finish events carry a whole SigningInfo; the other data events carry only a
     * nullable envelope id, reason or error text.
     */
    data class OnStartSigning(val signingInfo: SigningInfo) : DSMOfflineEvent()
    data class OnFinishSigning(val signingInfo: SigningInfo) : DSMOfflineEvent()
    data class OnSyncComplete(val envelopeId: String?) : DSMOfflineEvent()
    data class OnSyncFailed(val envelopeId: String?, val reason: String?) : DSMOfflineEvent()
    data class OnAllSignersFinishedSigning(val envelopeId: String?) : DSMOfflineEvent()
    data class OnExitAfterCompletion(val envelopeId: String?) : DSMOfflineEvent()
    /**
     * Events with no payload are singleton objects, so they compare by identity.
     */
    object OnShowDisclosure : DSMOfflineEvent()
    object OnSignWithPhotoLaunched : DSMOfflineEvent()
    object OnPhotoCaptured : DSMOfflineEvent()
    data class OnPhotoCaptureError(val error: String?) : DSMOfflineEvent()
}
