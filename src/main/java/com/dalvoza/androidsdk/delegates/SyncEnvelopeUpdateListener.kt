package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.listeners.UpdateDSEnvelopeListener
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSyncException
import com.dalvoza.androidsdk.listeners.DSSyncEnvelopeListener
import com.dalvoza.esign.model.AccountSettingsInformation

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Listener called after envelope update is completed in database
 * @property delegate instance of [DSEnvelopeDelegate] class
 * @property envelope object of [DSEnvelope] which needs to be synced
 * @property listener object of [DSSyncEnvelopeListener] to report success/failure in envelope sync
 * @property deleteCachedEnvelope boolean indicating whether cached envelope needs to be deleted or not
 * @property performanceId reference to be passed for performance monitoring
 * @property localEnvelopeId the ID of envelope which was locally generated
 */
internal class SyncEnvelopeUpdateListener(
    private val delegate: DSEnvelopeDelegate,
    private val envelope: DSEnvelope,
    private val listener: DSSyncEnvelopeListener,
    private val deleteCachedEnvelope: Boolean,
    private val performanceId: Long?,
    private val localEnvelopeId: String
) :
    UpdateDSEnvelopeListener {
    /**
     * Runs once the envelope row is written. The client sign date format is pushed to the account
     * first only when it is non-null and differs from the value held in shared preferences.
     */
    override fun onComplete(envelopeId: String) {
        val context = DocuSign.getInstance().applicationContext
        val clientDateFormat = DocuSign.getInstance().appearanceDelegate.getDateFormat(context)
        val dsiSharedPreferences = DSISharedPreferences(context)
        // This is the server-side format cached in shared preferences, not read from the server
        // here, so a stale value can cause an extra push or skip one.
        val serverSignDateFormat = dsiSharedPreferences.serverSignDateFormat
        // Push the client sign date format to the account before syncing if it differs
        if (clientDateFormat != null && clientDateFormat != serverSignDateFormat) {
            val loggedInUser =
                DocuSign.getInstance().authenticationDelegate.getLoggedInUser(context)
            val accountSettingsInformation = AccountSettingsInformation()
            accountSettingsInformation.signDateFormat = clientDateFormat
            // This branch never calls startSync itself. The envelope, listener,
            // deleteCachedEnvelope and performanceId go to SyncEnvelopeCompletableObserver, so any
            // sync after the account update depends on that observer.
            delegate.accountService.putAccountSettings(
                loggedInUser.accountId,
                accountSettingsInformation
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    SyncEnvelopeCompletableObserver(
                        context,
                        clientDateFormat,
                        delegate,
                        envelope,
                        listener,
                        deleteCachedEnvelope,
                        performanceId
                    )
                )
        } else {
            // This is reached when the client format is null or already matches the cached server
            // format, so the sync starts at once.
            delegate.startSync(envelope, listener, deleteCachedEnvelope)
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        }
    }

    /**
     * The DB update failed, so the sync never started. Failure is reported with error code "24",
     * and telemetry gets a null server id.
     */
    override fun onError(exception: DSEnvelopeException) {
        DSMLog.e(DSEnvelopeDelegate.TAG, "Error while updating the DB with envelope sync status")
        val syncFailedException =
            DSSyncException(
                "24",
                "Unable to update the DB with envelope sync status " + exception.message
            )
        delegate.cacheSyncTelemetryEvent(
            localEnvelopeId,
            null,
            false,
            "${syncFailedException.errorCode} : ${syncFailedException.message}"
        )
        // performanceId may be null, and nothing is posted when no monitoring agent is set.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        // Only the local id exists at this point, so it identifies the envelope to the caller
        // together with the current retry count.
        listener.onError(syncFailedException, localEnvelopeId, envelope.syncRetryCount)
    }
}
