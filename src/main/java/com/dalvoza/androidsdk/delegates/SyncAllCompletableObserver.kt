/*
 * Waits for an account-settings update to finish, then syncs every listed envelope through the
 * delegate. The sync runs whether the update succeeds or fails. Only on success is dateFormat
 * first stored as the server sign date format in shared preferences. The subscription stays in the
 * delegate's composite disposable from onSubscribe until either terminal callback finishes.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.listeners.DSSyncAllEnvelopesListener

import io.reactivex.CompletableObserver
import io.reactivex.disposables.Disposable

/**
 * This class serves as observer on the result of putsAccountSettings request set dateformat and starting syncAll of all envelopes
 */
internal class SyncAllCompletableObserver(private val context: Context, private val dateFormat: String, private val envelopeDelegate: DSEnvelopeDelegate, private val envelopeIdList: MutableList<String>, private val listener: DSSyncAllEnvelopesListener?, private val deleteCachedEnvelope: Boolean) : CompletableObserver {

    var putAccountSettingsDisposable: Disposable? = null

    override fun onSubscribe(disposable: Disposable) {
        putAccountSettingsDisposable = disposable
        putAccountSettingsDisposable?.let {
            envelopeDelegate.addDisposableToCompositeDisposable(it)
        }
    }

    override fun onComplete() {
        // The format is written before syncAllEnvelopes is called, so the value is already stored
        // when the sync runs.
        DSISharedPreferences(context).serverSignDateFormat = dateFormat
        envelopeDelegate.syncAllEnvelopes(envelopeIdList, listener, deleteCachedEnvelope)
        putAccountSettingsDisposable?.let {
            envelopeDelegate.removeDisposableFromCompositeDisposable(it)
        }
    }

    override fun onError(exception: Throwable) {
        // The failure is logged without the exception's details and does not stop the sync, and
        // the stored date format is left unchanged.
        DSMLog.e(DSEnvelopeDelegate.TAG, "Unable to update AccountSettings")
        envelopeDelegate.syncAllEnvelopes(envelopeIdList, listener, deleteCachedEnvelope)
        putAccountSettingsDisposable?.let {
            envelopeDelegate.removeDisposableFromCompositeDisposable(it)
        }
    }
}
