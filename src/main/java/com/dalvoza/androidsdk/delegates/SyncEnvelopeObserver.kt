package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeSyncResponse
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.listeners.DSDeleteCachedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSSyncEnvelopeListener

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Observer class
 * @property envelope object of [DSEnvelope] which needs to be synced
 * @property localEnvelopeId the ID of envelope which was locally generated
 * @property deleteCachedEnvelope boolean indicating whether cached envelope needs to be deleted or not
 * @property delegate instance of [DSEnvelopeDelegate] class
 * @property listener object of [DSSyncEnvelopeListener] to report success/failure in envelope sync
 * @property hasAnchorTags boolean indicating whether envelope document has anchor tags or not
 */

class SyncEnvelopeObserver(
    private val envelope: DSEnvelope,
    private val localEnvelopeId: String,
    private val deleteCachedEnvelope: Boolean,
    private val delegate: DSEnvelopeDelegate,
    private val listener: DSSyncEnvelopeListener,
    private val hasAnchorTags: Boolean,
) :
    SingleObserver<EnvelopeSyncResponse> {
    /**
     * This keeps the subscription from onSubscribe so every terminal path can remove it from the
     * delegate's composite. It stays null if onSubscribe has not run.
     */
    var syncEnvelopeDisposable: Disposable? = null

    override fun onSuccess(envelopeSyncResponse: EnvelopeSyncResponse) {
        // Sync successful, delete old cached envelope from DB
        envelope.envelopeId = localEnvelopeId
        // The envelope now carries localEnvelopeId, so deleteCachedEnvelope, replaceEnvelope and
        // updateEnvelopeAfterSync all receive the local id.
        if (deleteCachedEnvelope) {
            delegate.deleteCachedEnvelope(
                envelope,
                object : DSDeleteCachedEnvelopeListener {
                    override fun onSuccess(envelopeId: String) {
                        // Telemetry is cached before the listener is told, with "true" as the
                        // delete status and the server id from the response, which may be null.
                        delegate.cacheSyncTelemetryEvent(
                            envelopeId,
                            envelopeSyncResponse.envelopeId,
                            true,
                            null,
                            "true",
                            null,
                            hasAnchorTags
                        )
                        // The first id comes from the delete callback; the second is the server id
                        // from the sync response, or the local id when the response has none (as
                        // updateEnvelopeAfterSync reports it below).
                        listener.onSuccess(envelopeId, envelopeSyncResponse.envelopeId ?: envelopeId)
                        syncEnvelopeDisposable?.let {
                            delegate.removeDisposableFromCompositeDisposable(it)
                        }
                    }

                    // The sync itself succeeded, so only the delete failure is recorded. It is
                    // passed as the string "false <message>" rather than reported as an error.
                    override fun onError(exception: DSEnvelopeException) {
                        DSMLog.e(
                            DSEnvelopeDelegate.TAG,
                            "Unable to Delete Cached Envelope with envelopeId: $localEnvelopeId"
                        )
                        // Failed to delete cached envelope, record the envelope sync result
                        if (envelopeSyncResponse.envelopeId != null) {
                            // The property is re-read with !! because smart casts do not apply to
                            // another class's mutable property; the null check above guards it.
                            delegate.replaceEnvelope(
                                envelope,
                                envelopeSyncResponse.envelopeId!!,
                                "false ${exception.message}",
                                listener
                            )
                        } else {
                            // There is no server id to replace with, so the local row is marked as
                            // synced, with success true.
                            delegate.updateEnvelopeAfterSync(
                                envelope,
                                listener,
                                true,
                                "false ${exception.message}",
                                null,
                                hasAnchorTags
                            )
                        }
                        syncEnvelopeDisposable?.let {
                            delegate.removeDisposableFromCompositeDisposable(it)
                        }
                    }
                })
        } else {
            // Cached envelope need not be deleted, only record the envelope sync status
            if (envelopeSyncResponse.envelopeId != null)
                // The delete status is null because no deletion was attempted on this path.
                delegate.replaceEnvelope(
                    envelope,
                    envelopeSyncResponse.envelopeId!!,
                    null,
                    listener
                )
            else
                delegate.updateEnvelopeAfterSync(
                    envelope,
                    listener,
                    true,
                    null,
                    null,
                    hasAnchorTags
                )
            syncEnvelopeDisposable?.let {
                delegate.removeDisposableFromCompositeDisposable(it)
            }
        }
    }

    /**
     * Registering with the delegate's composite lets the delegate dispose the pending sync; each
     * terminal callback removes it again.
     */
    override fun onSubscribe(disposable: Disposable) {
        syncEnvelopeDisposable = disposable
        syncEnvelopeDisposable?.let {
            delegate.addDisposableToCompositeDisposable(it)
        }
    }

    /**
     * toDSException keeps the code and message of REST errors. Other Throwables are passed on as
     * null.
     */
    override fun onError(exception: Throwable) {
        // Failed to Sync
        envelope.envelopeId = localEnvelopeId
        // Record envelope sync failure in the DB
        delegate.updateEnvelopeAfterSync(
            envelope,
            listener,
            false,
            null,
            exception.toDSException(),
            hasAnchorTags
        )
        syncEnvelopeDisposable?.let {
            delegate.removeDisposableFromCompositeDisposable(it)
        }
    }
}
