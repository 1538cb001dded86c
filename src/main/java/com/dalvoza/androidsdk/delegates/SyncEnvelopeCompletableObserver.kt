/*
 * Waits for an account-settings update, then syncs one envelope through the delegate's startSync
 * whether or not the update succeeded. On success, dateFormat is saved in shared preferences
 * first; on failure, the error is only logged. The subscription is held in the delegate's
 * composite disposable between onSubscribe and the terminal callback. The performance measurement
 * for performanceId is closed last, after startSync has been called and the handle removed.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.listeners.DSSyncEnvelopeListener

import io.reactivex.CompletableObserver
import io.reactivex.disposables.Disposable

/**
 * This class serves as observer on the result of putsAccountSettings request set dateformat and starting sync of the envelope
 */
internal class SyncEnvelopeCompletableObserver(
    private val appContext: Context,
    private val dateFormat: String,
    private val envelopeDelegate: DSEnvelopeDelegate,
    private val envelope: DSEnvelope,
    private val listener: DSSyncEnvelopeListener,
    private val deleteCachedEnvelope: Boolean,
    private val performanceId: Long?
) : CompletableObserver {
    
    /**
     * The handle is kept so that the same one added in onSubscribe can later be removed from the
     * composite disposable.
     */
    var putAccountSettingsDisposable: Disposable? = null

    override fun onSubscribe(disposable: Disposable) {
        putAccountSettingsDisposable = disposable
        putAccountSettingsDisposable?.let {
            envelopeDelegate.addDisposableToCompositeDisposable(it)
        }
    }

    override fun onComplete() {
        // The format is stored before startSync, so it is already in preferences when the sync
        // begins.
        DSISharedPreferences(appContext).serverSignDateFormat = dateFormat
        envelopeDelegate.startSync(envelope, listener, deleteCachedEnvelope)
        putAccountSettingsDisposable?.let {
            envelopeDelegate.removeDisposableFromCompositeDisposable(it)
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    override fun onError(exception: Throwable) {
        DSMLog.e(DSEnvelopeDelegate.TAG, "Unable to update AccountSettings")
        // A failed settings update still syncs the envelope, with whatever date format was stored
        // before.
        envelopeDelegate.startSync(envelope, listener, deleteCachedEnvelope)
        putAccountSettingsDisposable?.let {
            envelopeDelegate.removeDisposableFromCompositeDisposable(it)
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }
}
