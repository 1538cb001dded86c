/*
 * Observes a recipient-update request for an envelope and, on its outcome, either deletes the
 * cached envelope or records the sync result through the delegate. The subscription handle is
 * added to the delegate's composite disposable on subscribe and removed on every terminal path, so
 * removal only happens if onSubscribe ran first. A success with deleteCachedEnvelope set reports
 * straight to the listener once deletion succeeds. Every other outcome goes through
 * updateEnvelopeAfterSync with a success flag and, on failure, the converted exception.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeRecipientUpdateResponse
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.listeners.DSDeleteCachedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSSyncEnvelopeListener

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Observer class
 * @property deleteCachedEnvelope boolean indicating whether cached envelope needs to be deleted or not
 * @property delegate instance of [DSEnvelopeDelegate] class
 * @property envelope object of [DSEnvelope] which needs to be synced
 * @property listener object of [DSSyncEnvelopeListener] to report success/failure in envelope sync
 * @property hasAnchorTags boolean indicating whether envelope document has anchor tags or not
 */

class SyncRecipientsObserver(
    private val deleteCachedEnvelope: Boolean,
    private val delegate: DSEnvelopeDelegate,
    private val envelope: DSEnvelope,
    private val listener: DSSyncEnvelopeListener,
    private val hasAnchorTags: Boolean
) :
    SingleObserver<EnvelopeRecipientUpdateResponse> {

    /**
     * Set in onSubscribe; if it is still null when a callback arrives, no removal is attempted.
     */
    var syncRecipientsDisposable: Disposable? = null
    /**
     * The response body is not read; only the envelope's current id is used for telemetry and the
     * listener.
     */
    override fun onSuccess(envelopeRecipientUpdateResponse: EnvelopeRecipientUpdateResponse) {
        // Delete Cached Envelope
        if (deleteCachedEnvelope) {
            delegate.deleteCachedEnvelope(
                envelope,
                object : DSDeleteCachedEnvelopeListener {
                    override fun onSuccess(envelopeId: String) {
                        // Telemetry marks both the sync and the deletion as successful.
                        delegate.cacheSyncTelemetryEvent(
                            envelopeId,
                            envelope.envelopeId,
                            true,
                            null,
                            "true",
                            null,
                            hasAnchorTags
                        )
                        // Reports the id returned by the deletion callback first and the
                        // envelope's own id second.
                        listener.onSuccess(
                            envelopeId,
                            envelope.envelopeId
                        )
                        syncRecipientsDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
                    }

                    // Deletion failed but the recipients synced, so the result is still recorded
                    // as a success, with the deletion error text as the delete status.
                    override fun onError(exception: DSEnvelopeException) {
                        DSMLog.e(
                            DSEnvelopeDelegate.TAG,
                            "Unable to Delete Cached Envelope with envelopeId: ${envelope.envelopeId}"
                        )
                        // Update the DB with successful sync status
                        delegate.updateEnvelopeAfterSync(
                            envelope,
                            listener,
                            true,
                            "false ${exception.message}",
                            null,
                            hasAnchorTags
                        )
                        syncRecipientsDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
                    }
                })
        } else {
            // Update the DB with successful sync status
            delegate.updateEnvelopeAfterSync(
                envelope,
                listener,
                true,
                null,
                null,
                hasAnchorTags
            )
            syncRecipientsDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        syncRecipientsDisposable = disposable
        syncRecipientsDisposable?.let { delegate.addDisposableToCompositeDisposable(it) }
    }

    override fun onError(exception: Throwable) {
        // Records the failure; toDSException gives null for errors that are neither REST nor DS
        // exceptions.
        delegate.updateEnvelopeAfterSync(
            envelope,
            listener,
            false,
            null,
            exception.toDSException(),
            hasAnchorTags
        )
        syncRecipientsDisposable?.let { delegate.removeDisposableFromCompositeDisposable(it) }
    }
}
