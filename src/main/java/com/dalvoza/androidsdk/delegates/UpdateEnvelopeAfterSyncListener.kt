package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.listeners.UpdateDSEnvelopeListener
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSyncException
import com.dalvoza.androidsdk.listeners.DSSyncEnvelopeListener

/**
 * Listener called after the envelope sync status is written to the DB
 * @property isSyncSuccess boolean indicating whether sync is successful or not
 * @property delegate instance of [DSEnvelopeDelegate] class
 * @property localEnvelopeId the ID of envelope which was locally generated
 * @property deleteSuccess string indicating whether deleting the cached envelope succeeded
 * @property hasAnchorTags boolean indicating whether envelope document has anchor tags or not
 * @property listener object of [DSSyncEnvelopeListener] to report success/failure in envelope sync
 * @property syncFailedException object of [DSSyncException] indicating reason for sync failure
 * @property envelope object of [DSEnvelope] which needs to be synced
 */
internal class UpdateEnvelopeAfterSyncListener(
    private val isSyncSuccess: Boolean,
    private val delegate: DSEnvelopeDelegate,
    private val localEnvelopeId: String,
    private val deleteSuccess: String?,
    private val hasAnchorTags: Boolean?,
    private val listener: DSSyncEnvelopeListener,
    private val syncFailedException: DSSyncException,
    private val envelope: DSEnvelope
) : UpdateDSEnvelopeListener {

    /**
     * The DB write succeeded, so the sixth telemetry argument is true; onError passes false.
     * Telemetry is always cached before the listener is called.
     */
    override fun onComplete(envelopeId: String) {
        if (isSyncSuccess) {
            delegate.cacheSyncTelemetryEvent(
                localEnvelopeId,
                envelopeId,
                true,
                null,
                deleteSuccess,
                true,
                hasAnchorTags
            )
            // On success, the id supplied by the DB update is reported as the synced envelope's
            // id.
            listener.onSuccess(localEnvelopeId, envelopeId)
        } else if (!isSyncSuccess) {
            delegate.cacheSyncTelemetryEvent(
                localEnvelopeId,
                null,
                false,
                "${syncFailedException.errorCode} : ${syncFailedException.message}",
                deleteSuccess,
                true,
                hasAnchorTags
            )
            // syncFailedException is a required argument even on the success path, where it is
            // never reported.
            listener.onError(syncFailedException, localEnvelopeId, envelope.syncRetryCount)
        }
    }

    /**
     * The DB write failed, but the outcome of the sync itself is still reported to the listener.
     */
    override fun onError(exception: DSEnvelopeException) {
        DSMLog.e(
            DSEnvelopeDelegate.TAG,
            "Error while updating the DB with envelope sync status"
        )
        if (isSyncSuccess) {
            // Envelope synced, but the DB update failed
            delegate.cacheSyncTelemetryEvent(
                localEnvelopeId,
                null,
                true,
                null,
                deleteSuccess,
                false,
                hasAnchorTags
            )
            // The id from the DB update is unavailable here, so success is reported with the
            // envelope's own id, which is the id that update emits.
            listener.onSuccess(localEnvelopeId, envelope.envelopeId)
        } else if (!isSyncSuccess) {
            delegate.cacheSyncTelemetryEvent(
                localEnvelopeId,
                null,
                false,
                "${syncFailedException.errorCode} : ${syncFailedException.message}",
                deleteSuccess,
                false,
                hasAnchorTags
            )
            // Sync failed and the DB update failed
            listener.onError(syncFailedException, localEnvelopeId, envelope.syncRetryCount)
        }
    }
}
