/*
 * Starts the SDK's signing flows (drawing a signature or initials, offline signing of a cached
 * envelope with or without photo capture, online signing of a server envelope, and captive signing
 * for an embedded recipient) and reports failures to the caller's listener. Each entry point first
 * stores its listener in a property whose setter copies it into the DSMDomain singleton, and it
 * clears the listener of the competing flow. Loading then runs through an RxJava Single on the io
 * scheduler, and the result is handled on the Android main thread. The companion's
 * signOfflineEnvelope and signOfflineEnvelopeWithPhoto hold the checks that gate an offline
 * launch, and the offline entry points pass the same context, metric ID, listener, delegate, ID
 * and start time to consumer objects. Most entry points open a monitoring metric with preProcess,
 * close it with postProcess on their exit paths, and cache a telemetry event for most failures.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context
import android.text.TextUtils
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.R
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.disposables.IDisposableHandler
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.models.Envelope
import com.dalvoza.androidsdk.domain.models.EnvelopeFilter
import com.dalvoza.androidsdk.domain.rest.service.EnvelopeService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.listeners.DSCaptiveSigningListener
import com.dalvoza.androidsdk.listeners.DSDrawListener
import com.dalvoza.androidsdk.listeners.DSOfflineSigningListener
import com.dalvoza.androidsdk.listeners.DSOfflineSigningWithPhotoListener
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener
import com.dalvoza.androidsdk.ui.DSMUI
import com.dalvoza.androidsdk.ui.activities.CaptiveSigningActivity
import com.dalvoza.androidsdk.ui.activities.OnlineSigningActivity
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.SyncStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.Locale

/**
 * The delegate that handles signing related operations.
 */
class DSSigningDelegate : DSBaseDelegate(), IDisposableHandler {
    /**
     * Listener for the draw signature and draw initials flows. Its setter is private, so from
     * outside it changes only through drawSignature or drawInitials, and each write is also copied
     * into DSMDomain.
     */
    var drawListener: DSDrawListener? = null
        private set(drawListener) {
            field = drawListener
            DSMDomain.getInstance().drawListener = drawListener
        }

    /**
     * Set by signOffline and cleared to null by signOfflineWithPhoto. Like the other listener
     * properties here, the setter writes the value both to the backing field and to the DSMDomain
     * instance.
     */
    var offlineSigningListener: DSOfflineSigningListener? = null
        set(offlineSigningListener) {
            field = offlineSigningListener
            DSMDomain.getInstance().offlineSigningListener = offlineSigningListener
        }

    /**
     * Counterpart of offlineSigningListener for the photo flow. Each of the two offline entry
     * points sets one of these properties and nulls the other.
     */
    var offlineSigningWithPhotoListener: DSOfflineSigningWithPhotoListener? = null
        set(offlineSigningWithPhotoListener) {
            field = offlineSigningWithPhotoListener
            DSMDomain.getInstance().offlineSigningWithPhotoListener = offlineSigningWithPhotoListener
        }

    /**
     * Set by both signOnline paths and by createEnvelopeAndLaunchOnlineSigning, and cleared by the
     * captive launches. After any of these calls, at most one of the online and captive listeners
     * is registered.
     */
    var onlineSigningListener: DSOnlineSigningListener? = null
        set(onlineSigningListener) {
            field = onlineSigningListener
            DSMDomain.getInstance().onlineSigningListener = onlineSigningListener
        }

    /**
     * Set by the two launchCaptiveSigning overloads and cleared to null by signOnline and
     * createEnvelopeAndLaunchOnlineSigning.
     */
    var captiveSigningListener: DSCaptiveSigningListener? = null
        set(captiveSigningListener) {
            field = captiveSigningListener
            DSMDomain.getInstance().captiveSigningListener = captiveSigningListener
        }

    /**
     * Backs the three IDisposableHandler overrides at the end of the class, which forward to it
     * unchanged.
     */
    private val compositeDisposableHandler = CompositeDisposableHandler()

    /**
     * Starts the draw signature flow.
     * @param context The context used to create activity.
     * @param drawListener The listener responsible for handling draw signature responses.
     */
    fun drawSignature(
        context: Context,
        drawListener: DSDrawListener
    ) {
        // When no monitoring agent is configured, the apply block is skipped and
        // performanceMetricId stays null. The later postProcess call is then skipped by the same
        // null check.
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceMetricId: Long? = null

        monitoringAgent?.apply {
            // The anonymous objects exist only so that reflection can supply a class name and a
            // method name for this metric.
            performanceMetricId = preProcess(
                object : Any() {}.javaClass.enclosingClass?.simpleName,
                object : Any() {}.javaClass.enclosingMethod?.name
            )
        }

        // Going through the property setter also stores the listener in DSMDomain before the UI
        // flow starts.
        this.drawListener = drawListener

        // DSMUI also receives the listener directly, alongside the copy stored in DSMDomain.
        DSMUI.getInstance().drawSignature(context, drawListener)

        // The metric is closed as soon as drawSignature returns, so it covers only the time until
        // that call returns.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)
    }

    /**
     * Starts the draw initials flow.
     * @param context The context used to create activity.
     * @param drawListener The listener responsible for handling draw initials responses.
     */
    fun drawInitials(
        context: Context,
        drawListener: DSDrawListener
    ) {
        // Same metric and listener sequence as drawSignature; only the DSMUI call differs.
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceMetricId: Long? = null

        monitoringAgent?.apply {
            performanceMetricId = preProcess(
                object : Any() {}.javaClass.enclosingClass?.simpleName,
                object : Any() {}.javaClass.enclosingMethod?.name
            )
        }

        this.drawListener = drawListener

        DSMUI.getInstance().drawInitials(context, drawListener)

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)
    }

    /**
     * Gets the envelope details for offline signing from cache and starts the offline
     * signing flow.
     * @param context The context used to create activity.
     * @param envelopeId The ID of local envelope.
     * @param listener The listener responsible for handling offline signing responses.
     */
    fun signOffline(
        context: Context,
        envelopeId: String,
        listener: DSOfflineSigningListener
    ) {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceMetricId: Long? = null

        monitoringAgent?.apply {
            performanceMetricId = preProcess(
                object : Any() {}.javaClass.enclosingClass?.simpleName,
                object : Any() {}.javaClass.enclosingMethod?.name
            )
        }

        // Registering the plain offline listener and nulling the photo one leaves DSMDomain
        // holding only the listener for the flow being started.
        this.offlineSigningListener = listener
        this.offlineSigningWithPhotoListener = null
        // Resets the PhotoCaptured preference to false on every plain offline launch.
        // signOfflineWithPhoto does not touch this preference.
        val userSession = DSISharedPreferences(context)
        userSession.putBoolean("PhotoCaptured", false)

        // Captures the start time as epoch milliseconds, which is passed on to the consumer as its
        // launchDuration argument.
        val launchDuration = System.currentTimeMillis()

        // The repository can return null instead of a Single, so the null case is handled
        // synchronously below, before any subscription.
        val envelopeSingle = EnvelopeRepository().getCachedEnvelopeSingle(
            envelopeId,
            false,
            true
        )

        // On null, a START_SIGNING_CEREMONY event records the reason, then the metric is closed,
        // then the listener gets the error, all on the calling thread.
        if (envelopeSingle == null) {
            cacheStartSigningCeremony(
                context,
                envelopeId,
                "Unable to load envelope"
            )

            DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

            listener.onError(
                DSSigningException("Unable to load envelope")
            )

            return
        }

        // Repository work runs on the io scheduler and both callbacks run on the main thread.
        // SigningEnvelopeConsumer receives everything needed to continue: context, metric ID,
        // listener, this delegate, envelope ID and start time.
        envelopeSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                SigningEnvelopeConsumer(context, performanceMetricId, listener, this, envelopeId, launchDuration),
                {
                    cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "No envelope found"
                    )

                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                    // The listener message carries the throwable's message after the fixed text,
                    // while the telemetry reason above stays fixed.
                    listener.onError(DSSigningException(" No envelope found ".plus(it.message)))
                }
            )
    }

    /**
     * Creates a server envelope from a local envelope and starts online signing
     * using the returned envelope ID.
     * @param context        The context from which this method was called.
     * @param localEnvelopeId The local envelope ID.
     * @param listener The listener responsible for handling online signing responses.
     */
    fun createEnvelopeAndLaunchOnlineSigning(
        context: Context,
        localEnvelopeId: String,
        listener: DSOnlineSigningListener
    ) {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceMetricId: Long? = null

        monitoringAgent?.apply {
            performanceMetricId = preProcess(
                object : Any() {}.javaClass.enclosingClass?.simpleName,
                object : Any() {}.javaClass.enclosingMethod?.name
            )
        }

        // Takes over the online listener slot and clears the captive one before any loading
        // starts, so these are already set even when an early error is reported.
        this.onlineSigningListener = listener
        this.captiveSigningListener = null

        // Loads the local envelope. A null Single is reported straight to the listener with no
        // telemetry event, unlike the offline entry points.
        val envelopeSingle = EnvelopeRepository().getCachedEnvelopeSingle(
            localEnvelopeId,
            true
        )
        if (envelopeSingle == null) {
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)
            listener.onError(
                localEnvelopeId,
                DSSigningException("Unable to load envelope")
            )

            return
        }

        envelopeSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { envelope ->
                    if (envelope.recipients.isNullOrEmpty()) {
                        // An envelope without recipients is rejected before any server call is
                        // made.
                        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                        listener.onError(
                            localEnvelopeId,
                            DSSigningException("Envelope contains no recipients")
                        )

                        return@subscribe
                    }

                    // Writes to preferences whether anchor tags are present. Both branches
                    // overwrite the stored value, so the setting from a previous envelope never
                    // carries over.
                    if (EnvelopeUtils.containsAnchorTags(envelope)) {
                        DSISharedPreferences(context).enableAnchorStringsDuringSync(true)
                    } else {
                        DSISharedPreferences(context).enableAnchorStringsDuringSync(false)
                    }

                    // Written inside flatMap on the io thread, then read in the success callback
                    // after observeOn hands the result to the main thread.
                    var envelopeId: String? = null

                    // Creates the server copy first and deletes the local copy only after the
                    // server has returned an ID.
                    EnvelopeRepository().createEnvelopeFromLocalEnvelopeSingle(envelope)
                        .flatMap {
                            envelopeId = it.envelopeId

                            //If server envelope is created successfully, delete the local envelope.
                            if (it.envelopeId != null) {
                                // When the server returns no ID, the mapper returns null, and
                                // RxJava delivers that as an error to the second callback below;
                                // nothing is deleted in that case.
                                EnvelopeRepository().deleteCachedEnvelopeSingle(envelope)
                            } else null
                        }.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                if (envelopeId == null) {
                                    DSMCore.getInstance().monitoringAgent?.postProcess(
                                        performanceMetricId
                                    )

                                    listener.onError(
                                        localEnvelopeId,
                                        DSSigningException("Unable to create envelope")
                                    )

                                    return@subscribe
                                }

                                // Continues through the online path with
                                // createdEnvelopeFromTemplate set to true. That call opens its own
                                // metric, separate from this method's metric, which is closed on
                                // the next line.
                                signOnline(
                                    context,
                                    envelopeId!!,
                                    listener,
                                    true
                                )

                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)
                            },
                            {
                                // Errors from creating the envelope or deleting the local copy are
                                // reported under the local ID, because no server ID may exist yet.
                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                listener.onError(
                                    localEnvelopeId,
                                    DSSigningException(it.message)
                                )
                            }
                        )
                },
                {
                    // A failure to read the cached envelope is reported with a fixed message that
                    // does not include the throwable's text.
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                    listener.onError(
                        localEnvelopeId,
                        DSSigningException("No envelope found")
                    )
                }
            )
    }

    /**
     * Gets the latest envelope details from the server and starts online signing.
     * @param context The context that will be used to create activity.
     * @param serverEnvelopeId The ID of envelope which will be signed.
     * @param listener The listener responsible for handling online signing responses.
     */
    fun signOnline(
        context: Context,
        serverEnvelopeId: String,
        listener: DSOnlineSigningListener
    ) {
        // The public entry point forwards to the internal overload with
        // createdEnvelopeFromTemplate set to false.
        signOnline(context, serverEnvelopeId, listener, false)
    }

    /**
     * Gets the latest envelope details from the server and starts online signing.
     * @param context The context that will be used to create activity.
     * @param serverEnvelopeId The ID of envelope which will be signed.
     * @param listener The listener responsible for handling online signing responses.
     * @param createdEnvelopeFromTemplate True if the envelope was created from a template and false otherwise.
     */
    internal fun signOnline(
        context: Context,
        serverEnvelopeId: String,
        listener: DSOnlineSigningListener,
        createdEnvelopeFromTemplate: Boolean = false
    ) {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceMetricId: Long? = null

        monitoringAgent?.apply {
            performanceMetricId = preProcess(
                object : Any() {}.javaClass.enclosingClass?.simpleName,
                object : Any() {}.javaClass.enclosingMethod?.name
            )
        }

        // Same listener swap as createEnvelopeAndLaunchOnlineSigning, so calling this from there
        // sets the same listener a second time.
        this.onlineSigningListener = listener
        this.captiveSigningListener = null

        // The flags are positional. The named call in launchCaptiveSigning shows their order is
        // includeTabs, includeRecipients, includeDocuments, includeCustomFields, so all four parts
        // are requested here.
        val filter = EnvelopeFilter(true, true, true, true)
        val envelopeService = EnvelopeService()
        var user: DSUser?

        try {
            // Any exception while reading the authenticated user ends the call with that
            // exception's message, before any request is sent.
            user = AuthUtils.getAuthUser().user
        } catch (e: Exception) {
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

            listener.onError(serverEnvelopeId, DSSigningException(e.message))

            return
        }

        // The authenticated user's account ID scopes the request. SignOnlineObserver receives the
        // result together with the service, user, template flag and performanceMetricId; this
        // method does not close the metric itself.
        envelopeService.getEnvelope(user!!.accountId, serverEnvelopeId, filter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                SignOnlineObserver(
                    context,
                    this,
                    listener,
                    performanceMetricId,
                    serverEnvelopeId,
                    envelopeService,
                    user,
                    createdEnvelopeFromTemplate
                )
            )
    }

    /**
     * Caches an ONLINE_SIGNING_BLOCK_SIGNING event. envelopeID is stored even when it is null,
     * block_reason is added only for a non-null message, and is_captive_signing holds the text
     * true or false.
     */
    internal fun cacheBlockSigningTelemetryEvent(
        envelopeId: String?,
        errorMessage: String?,
        isCaptiveSigningEvent: Boolean = false
    ) {
        val eventMap = HashMap<String, String?>()
        eventMap["envelopeID"] = envelopeId

        errorMessage?.let {
            eventMap["block_reason"] = it
        }

        eventMap["is_captive_signing"] =
            isCaptiveSigningEvent.toString()

        DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_BLOCK_SIGNING.category,
            TelemetryEventCategory.ONLINE_SIGNING_BLOCK_SIGNING.event,
            eventMap as MutableMap<String, String>
        )
    }

    /**
     * Caches a START_SIGNING_CEREMONY event with the envelope ID, account ID and device memory
     * fields. The optional numeric values are added only when they are non-null and positive, and
     * error_reason only when the error is non-null. The calls in this file pass only an error, so
     * the three numeric keys are left out of those events.
     */
    fun cacheStartSigningCeremony(
        context: Context,
        envelopeId: String,
        error: String?,
        startTime: Long? = null,
        launchDuration: Long? = null,
        docsSize: Double? = null
    ) {
        val eventMap = HashMap<String, Any?>()
        eventMap["envelopeID"] = envelopeId
        eventMap["accountID"] =
            DSMCore.getInstance().accountId

        startTime?.let {
            if (it > 0) {
                // A startTime of 0 or below leaves signing_start_time out, just as null does.
                // Otherwise DSMDateUtils formats the millisecond value as a Date.
                eventMap["signing_start_time"] =
                    DSMDateUtils.format(Date(it))
            }
        }

        // Stored as the decimal text of the Long; for example, 1250 becomes 1250.
        launchDuration?.let {
            if (it > 0) {
                eventMap["launch_duration"] =
                    it.toString()
            }
        }

        // Rounded to three decimals using the default locale, whose decimal separator may be a
        // comma. For example, 2.5 becomes 2.500 and 0.0004 becomes 0.000, while a size of exactly
        // 0 leaves the key out.
        docsSize?.let {
            if (it > 0) {
                eventMap["documents_size"] =
                    String.format("%.3f", it)
            }
        }

        // Both parts of the RAM info pair are always added, whether or not an error is given.
        DSMUtils.getDeviceRAMInfo(context).let {
            eventMap["device_memory"] = it.first
            eventMap["device_low_memory"] = it.second
        }

        error?.let {
            eventMap["error_reason"] = it
        }

        DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.START_SIGNING_CEREMONY.category,
            TelemetryEventCategory.START_SIGNING_CEREMONY.event,
            eventMap as MutableMap<String, String>
        )
    }

    /**
     * Caches the envelope object provided as a parameter and
     * starts online signing ceremony using the returned envelope ID.
     *
     * @param envelope The envelope object to be cached.
     * @param listener The listener responsible for handling online signing responses.
     */
    internal fun cacheEnvelopeFromApiAndLaunchOnlineSigning(
        context: Context,
        envelope: Envelope,
        listener: DSOnlineSigningListener
    ) {
        // Writes the API envelope to the cache, and the Single emits the ID used to open the
        // signing screen. This method opens no metric and does not set onlineSigningListener; the
        // given listener is used only for its error reports.
        val envelopeSingle = EnvelopeRepository().cacheEnvelopeFromApiSingle(envelope)
        if (envelopeSingle == null) {
            listener.onError(
                envelope.envelopeId,
                DSSigningException("Unable to cache envelope")
            )

            return
        }

        envelopeSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { envelopeId ->
                    cacheStartOnlineSigningCeremony(envelopeId)

                    // Opens OnlineSigningActivity for the cached ID right after caching the
                    // ONLINE_SIGNING_START_CEREMONY event, passing true as the third intent
                    // argument.
                    context.startActivity(
                        OnlineSigningActivity.getIntent(
                            context,
                            envelopeId,
                            true
                        )
                    )
                },
                {
                    // Any caching error produces the same fixed message as the null-Single case
                    // above.
                    listener.onError(
                        envelope.envelopeId,
                        DSSigningException("Unable to cache envelope")
                    )
                }
            )
    }

    /**
     * Caches an event for initiating online signing ceremony.
     *
     * @param envelopeId the envelope ID of the envelope to be signed
     * @param isCaptiveSigningEvent the flag to track if the event is from captive signing
     */
    private fun cacheStartOnlineSigningCeremony(
        envelopeId: String?,
        isCaptiveSigningEvent: Boolean = false
    ) {
        // Unlike cacheBlockSigningTelemetryEvent, a null envelope ID leaves the envelopeID key out
        // instead of storing null.
        val eventMap = HashMap<String, String?>()
        envelopeId?.let {
            eventMap["envelopeID"] = it
        }

        eventMap["accountID"] =
            DSMCore.getInstance().accountId

        eventMap["is_captive_signing"] =
            isCaptiveSigningEvent.toString()
        DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_START_CEREMONY.category,
            TelemetryEventCategory.ONLINE_SIGNING_START_CEREMONY.event,
            eventMap as MutableMap<String, String>
        )
    }

    /**
     * Starts offline signing with photo capture.
     * @param context       The context used to create activity.
     * @param envelopeId The id of envelope which will be signed.
     * @param listener The listener responsible for handling signing with photo API responses.
     */
    fun signOfflineWithPhoto(
        context: Context,
        envelopeId: String,
        listener: DSOfflineSigningWithPhotoListener
    ) {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceMetricId: Long? = null

        monitoringAgent?.apply {
            performanceMetricId = preProcess(
                object : Any() {}.javaClass.enclosingClass?.simpleName,
                object : Any() {}.javaClass.enclosingMethod?.name
            )
        }

        // Mirror of signOffline with the listener roles swapped. This path leaves the
        // PhotoCaptured preference unchanged.
        this.offlineSigningWithPhotoListener = listener
        this.offlineSigningListener = null

        // Start timestamp in epoch milliseconds, handed to SigningPhotoEnvelopeConsumer as
        // launchDuration.
        val launchDuration = System.currentTimeMillis()

        val envelopeSingle = EnvelopeRepository().getCachedEnvelopeSingle(
            envelopeId,
            false,
            true
        )

        // On a null Single, the order is telemetry event, then metric close, then listener error.
        if (envelopeSingle == null) {
            cacheStartSigningCeremony(
                context,
                envelopeId,
                "Unable to load envelope"
            )

            DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

            listener.onError(
                DSSigningException("Unable to load envelope")
            )

            return
        }

        envelopeSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                SigningPhotoEnvelopeConsumer(context, performanceMetricId, listener, this, envelopeId, launchDuration),
                {
                    // In this error path the metric closes before the telemetry event, and the
                    // listener message leaves out the throwable's text.
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                    cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "No envelope found"
                    )

                    listener.onError(
                        DSSigningException("No envelope found")
                    )
                }
            )
    }

    /**
     * Launches captive signing using the provided signing URL.
     * @param context The context that will be used to create activity.
     * @param signingURL The signing URL.
     * @param envelopeId The ID of the envelope which will be signed.
     * @param recipientId the client-user id value of the captive recipient
     * @param listener A listener for captive signing responses.
     */
    fun launchCaptiveSigning(
        context: Context,
        signingURL: String,
        envelopeId: String?,
        recipientId: String?,
        listener: DSCaptiveSigningListener
    ) {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceMetricId: Long? = null

        monitoringAgent?.apply {
            performanceMetricId = preProcess(
                object : Any() {}.javaClass.enclosingClass?.simpleName,
                object : Any() {}.javaClass.enclosingMethod?.name
            )
        }

        // The URL overload makes no network call and validates none of its arguments. It swaps
        // listeners, turns off isAuthNeeded, caches the start event, then opens the captive
        // activity with the given URL.
        this.captiveSigningListener = listener
        this.onlineSigningListener = null
        // Cleared before the activity starts. The fetch-based overload below leaves this
        // preference untouched.
        DSISharedPreferences(context).isAuthNeeded = false

        cacheStartOnlineSigningCeremony(
            envelopeId,
            isCaptiveSigningEvent = true
        )

        // envelopeId and recipientId may be null and are passed through as given, and the second
        // intent argument is null in this overload.
        context.startActivity(
            CaptiveSigningActivity.getIntent(
                context,
                envelopeId,
                null,
                recipientId,
                signingURL
            )
        )

        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)
    }

    /**
     * Fetches the envelope from the server and starts captive signing.
     * @param context The context that will be used to create activity.
     * @param envelopeId The ID of the envelope which will be signed.
     * @param recipientClientUserId the client-user id value of the captive recipient
     * @param listener A listener for captive signing responses.
     */
    fun launchCaptiveSigning(
        context: Context,
        envelopeId: String,
        recipientClientUserId: String,
        listener: DSCaptiveSigningListener
    ) {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceMetricId: Long? = null

        monitoringAgent?.apply {
            performanceMetricId = preProcess(
                object : Any() {}.javaClass.enclosingClass?.simpleName,
                object : Any() {}.javaClass.enclosingMethod?.name
            )
        }

        // Listeners are swapped before validation, so the captive listener stays registered even
        // when an argument check fails.
        this.captiveSigningListener = listener
        this.onlineSigningListener = null

        // TextUtils.isEmpty treats null and zero length as empty. Such an ID fails before any
        // request, with a localized message from resources.
        if (TextUtils.isEmpty(envelopeId)) {
            DSMLog.e(TAG, "EnvelopeId is empty")

            DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

            listener.onError(
                envelopeId,
                DSSigningException(context.resources.getString(R.string.ds_error_envelope_id_empty))
            )

            return
        }

        // Same check for the client user ID, which later selects the captive recipient.
        if (TextUtils.isEmpty(recipientClientUserId)) {
            DSMLog.e(TAG, "RecipientClientUserId is empty")

            DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

            listener.onError(
                envelopeId,
                DSSigningException(context.resources.getString(R.string.ds_error_recipient_client_user_id_empty))
            )

            return
        }

        // Only recipients and documents are requested; tabs and custom fields are left out.
        val filter = EnvelopeFilter(
            includeTabs = false,
            includeRecipients = true,
            includeDocuments = true,
            includeCustomFields = false
        )

        EnvelopeRepository()
            .fetchEnvelopeSingle(
                envelopeId,
                filter
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { envelopeFromApi ->
                    DSMLog.d(TAG, "Fetched envelope")

                    // Eligibility is judged against the logged-in user and the envelope built from
                    // the API response.
                    val dsUser = DocuSign.getInstance().authenticationDelegate.getLoggedInUser(context)
                    try {
                        // The conversion may throw DSEnvelopeException, which the catch below
                        // reports under the requested envelope ID.
                        val envelope = EnvelopeDto().buildEnvelopeFomApi(envelopeFromApi)

                        // The pair's first element says whether signing may proceed. The second
                        // element holds the error passed to the listener when signing may not
                        // proceed.
                        val (first, second) = EnvelopeUtils.isEligibleForOnlineSigning(
                            dsUser,
                            envelope,
                            true
                        )

                        if (first) {
                            // Recipients are matched by exact, case-sensitive clientUserId. If
                            // several recipients match, the first in list order is used.
                            val recipients = envelope.recipients?.filter {
                                it.clientUserId == recipientClientUserId
                            }

                            if (recipients.isNullOrEmpty()) {
                                DSMLog.e(TAG, "No captive signing recipients")

                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                listener.onError(
                                    envelopeId,
                                    DSSigningException(context.resources.getString(R.string.ds_error_no_captive_signing_recipients))
                                )

                                return@subscribe
                            }

                            val captiveRecipient = recipients.first()
                            val clientUserId = captiveRecipient.clientUserId
                            val recipientEmail = captiveRecipient.email
                            val recipientName = captiveRecipient.signerName

                            if (TextUtils.isEmpty(recipientClientUserId)) {
                                DSMLog.e(TAG, "RecipientClientUserId is empty")

                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                listener.onError(
                                    envelopeId,
                                    DSSigningException(context.resources.getString(R.string.ds_error_recipient_client_user_id_empty))
                                )

                                return@subscribe
                            }

                            // The limit applies to the length of the requested ID in chars: 100
                            // passes and 101 fails.
                            if (recipientClientUserId.length > 100) {
                                DSMLog.e(TAG, "RecipientClientUserId length cannot be more than 100")

                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                listener.onError(
                                    envelopeId,
                                    DSSigningException(context.resources.getString(R.string.ds_error_recipient_client_user_id_max_length))
                                )

                                return@subscribe
                            }

                            // The chosen recipient must have a non-empty email, then an email that
                            // DSMUtils.isEmailValid accepts, then a non-empty name. The checks run
                            // in that order, and only the first failure is reported.
                            if (TextUtils.isEmpty(recipientEmail)) {
                                DSMLog.e(TAG, "Recipient Email is empty")

                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                listener.onError(
                                    envelopeId,
                                    DSSigningException(context.resources.getString(R.string.ds_error_recipient_email_empty))
                                )

                                return@subscribe
                            }

                            if (!DSMUtils.isEmailValid(recipientEmail)) {
                                DSMLog.e(TAG, "Recipient Email is not valid")

                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                listener.onError(
                                    envelopeId,
                                    DSSigningException(context.resources.getString(R.string.ds_error_recipient_email_invalid))
                                )

                                return@subscribe
                            }

                            if (TextUtils.isEmpty(recipientName)) {
                                DSMLog.e(TAG, "Recipient name is empty")

                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                listener.onError(
                                    envelopeId,
                                    DSSigningException(context.resources.getString(R.string.ds_error_recipient_name_empty))
                                )

                                return@subscribe
                            }

                            // The envelope is cached only after every check has passed. The ID
                            // that opens the captive screen is the one emitted by the cache, not
                            // the requested one.
                            val envelopeSingle = EnvelopeRepository().cacheEnvelopeFromApiSingle(envelope)

                            if (envelopeSingle == null) {
                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)
                                listener.onError(
                                    envelope.envelopeId,
                                    DSSigningException("Unable to cache envelope")
                                )

                                return@subscribe
                            }

                            envelopeSingle
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    { envelopeId ->
                                        cacheStartOnlineSigningCeremony(
                                            envelopeId,
                                            isCaptiveSigningEvent = true
                                        )

                                        // clientUserId comes from the matched recipient, so the
                                        // filter above makes it equal to the non-null
                                        // recipientClientUserId, and the non-null assertion holds.
                                        context.startActivity(
                                            CaptiveSigningActivity.getIntent(
                                                context,
                                                envelopeId,
                                                clientUserId!!
                                            )
                                        )

                                        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)
                                    },
                                    {
                                        // In this error callback, envelopeId is the method
                                        // parameter again, because only the success lambda above
                                        // shadows it.
                                        DSMLog.e(TAG, it)

                                        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                        listener.onError(
                                            envelopeId,
                                            DSSigningException(it.message)
                                        )
                                    }
                                )
                        } else {
                            // When signing is not eligible, the block is recorded in telemetry
                            // before the listener is told. A null second element skips the metric
                            // close, the telemetry event and the listener call together.
                            second?.let {
                                DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                                cacheBlockSigningTelemetryEvent(
                                    envelope.envelopeId,
                                    it.message,
                                    isCaptiveSigningEvent = true
                                )

                                listener.onError(envelopeId, it)
                            }
                        }
                    } catch (e: DSEnvelopeException) {
                        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                        listener.onError(envelopeId, DSSigningException(e.message))
                    }
                },
                {
                    // Fetch failures are logged and then reported with the throwable's message.
                    DSMLog.e(TAG, it)

                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceMetricId)

                    listener.onError(
                        envelopeId,
                        DSSigningException(it.message)
                    )
                }
            )
    }

    /**
     * Forwarded unchanged to compositeDisposableHandler, as are the two methods below.
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return compositeDisposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        compositeDisposableHandler.clearAllDisposables()
    }

    companion object {
        internal const val TAG = "DSSigningDelegate"

        /**
         * Checks that a cached envelope can be signed offline, then starts offline signing.
         */
        internal fun signOfflineEnvelope(
            context: Context,
            performanceId: Long?,
            listener: DSOfflineSigningListener,
            delegate: DSSigningDelegate,
            envelopeId: String,
            timestamp: Long,
            envelope: DSEnvelope
        ) {
            // All account flags checked below are read from DSISharedPreferences.
            val userSession = DSISharedPreferences(context)

            // A hasServerAssignedId of true selects the server-envelope checks; false or null
            // falls through to the local-envelope checks.
            if (envelope.hasServerAssignedId == true) {
                // Unlike the checks that follow, this rejection caches no telemetry event.
                if (!userSession.inSessionEnabled) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    listener.onError(
                        DSSigningException("User Account In Session is not enabled for Offline Signing")
                    )

                    return
                }

                // Server envelopes must be fully downloaded to the device before they can be
                // signed offline.
                if (envelope.downloadStatus != DownloadStatus.DOWNLOADED) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "Envelope is not cached for Offline Signing"
                    )

                    listener.onError(
                        DSSigningException("Envelope is not cached for Offline Signing")
                    )

                    return
                }

                // Only SyncStatus.DEFAULT passes. The name of any other status is appended to both
                // the telemetry reason and the listener message.
                if (envelope.syncStatus != SyncStatus.DEFAULT) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "Cannot Sign envelope with status ".plus(envelope.syncStatus?.name)
                    )

                    listener.onError(
                        DSSigningException("Cannot Sign envelope with status ".plus(envelope.syncStatus?.name))
                    )

                    return
                }
            } else {
                // Local envelopes need three account flags, tested in this order: offline usage
                // allowed, recipients may sign offline, mobile signing enabled.
                if (!userSession.allowOfflineSigning) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "User Account does not allow offline usage."
                    )

                    listener.onError(
                        DSSigningException("User Account does not allow offline usage.")
                    )

                    return
                }

                if (!userSession.recipientsCanSignOffline) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "Recipient Offline Signing is disabled"
                    )

                    listener.onError(
                        DSSigningException("Recipient Offline Signing is disabled")
                    )

                    return
                }

                if (!userSession.canSignOnMobile) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "Mobile signing disabled."
                    )

                    listener.onError(
                        DSSigningException("Mobile signing disabled.")
                    )

                    return
                }
            }

            // With both photo flags on, this plain path refuses and points to
            // signOfflineWithPhoto; with either flag off, it continues.
            // signOfflineEnvelopeWithPhoto accepts only that both-on case, so for any pair of flag
            // values exactly one of the two paths gets past its photo checks.
            if (userSession.enableSignWithPhotoOfflineSigning && userSession.handleSignWithPhotoCapture) {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                delegate.cacheStartSigningCeremony(
                    context,
                    envelopeId,
                    "Sign with Photo Capture implementation is enabled. Use signOfflineWithPhoto API to start Envelope Offline Signing"
                )

                listener.onError(
                    DSSigningException("Sign with Photo Capture implementation is enabled. Use signOfflineWithPhoto API to start Envelope Offline Signing")
                )

                return
            }

            // Checked after the account gates, so an envelope with no recipients on a blocked
            // account reports the account reason first.
            if (envelope.recipients.isNullOrEmpty()) {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                delegate.cacheStartSigningCeremony(
                    context,
                    envelopeId,
                    "Envelope contains no recipients"
                )

                listener.onError(
                    DSSigningException("Envelope contains no recipients")
                )

                return
            }

            // Server envelopes that are not downloaded have already returned above, so this block
            // runs only when hasServerAssignedId is not true.
            if (envelope.hasServerAssignedId != true || envelope.downloadStatus != DownloadStatus.DOWNLOADED) {
                // Rejects two recipients that share the same lowercased email, lowercased name and
                // routing order.
                val blockSigningString = LinkedHashSet<String>()
                for (recipient in envelope.recipients!!) {
                    val email = recipient.email ?: ""
                    val name = recipient.signerName ?: ""
                    val routingOrder = recipient.routingOrder
                    val blockString =
                        email.lowercase(Locale.ENGLISH) + "  " + name.lowercase(Locale.ENGLISH) + " " + routingOrder
                    // The first repeated key ends the method. Only set membership matters here,
                    // not the insertion order that LinkedHashSet keeps.
                    if (blockSigningString.contains(blockString)) {
                        delegate.cacheStartSigningCeremony(
                            context,
                            envelopeId,
                            "You cannot repeat a signer in offline."
                        )

                        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                        listener.onError(
                            DSSigningException("You cannot repeat a signer in offline.")
                        )

                        return
                    }

                    blockSigningString.add(blockString)
                }
            }

            try {
                // Hands the launch to the offline signing delegate with the envelope ID and the
                // start timestamp captured by the entry point.
                DocuSign.getInstance().offlineSigningDelegate.launchOfflineSigningFromSigningDelegate(
                    context,
                    envelopeId,
                    timestamp
                )
            } catch (e: DSException) {
                // A DSException from the launch is rewrapped as a DSSigningException with the same
                // message. The metric is closed below on both outcomes.
                listener.onError(DSSigningException(e.message))
            }

            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        }

        /**
         * Checks that a cached envelope can be signed offline with a photo, then starts offline signing.
         */
        internal fun signOfflineEnvelopeWithPhoto(
            context: Context,
            performanceId: Long?,
            listener: DSOfflineSigningWithPhotoListener,
            delegate: DSSigningDelegate,
            envelopeId: String,
            timestamp: Long,
            envelope: DSEnvelope
        ) {
            // Same gate sequence as signOfflineEnvelope. The differences are the sync-status
            // message and the photo checks, which here require the photo features to be on.
            val userSession = DSISharedPreferences(context)
            if (envelope.hasServerAssignedId == true) {
                if (!userSession.inSessionEnabled) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    listener.onError(
                        DSSigningException("User Account In Session is not enabled for Offline Signing")
                    )

                    return
                }

                if (envelope.downloadStatus != DownloadStatus.DOWNLOADED) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "Envelope is not cached for Offline Signing"
                    )

                    listener.onError(
                        DSSigningException("Envelope is not cached for Offline Signing")
                    )

                    return
                }

                // Any status other than DEFAULT is rejected with a fixed message instead of the
                // status name.
                if (envelope.syncStatus != SyncStatus.DEFAULT) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "Envelope is signed Offline and waiting for syncing"
                    )

                    listener.onError(
                        DSSigningException("Envelope is signed Offline and waiting for syncing")
                    )

                    return
                }
            } else {
                // Same local-envelope account gates and reasons as the plain path, in the same
                // order.
                if (!userSession.allowOfflineSigning) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "User Account does not allow offline usage."
                    )

                    listener.onError(
                        DSSigningException("User Account does not allow offline usage.")
                    )

                    return
                }

                if (!userSession.recipientsCanSignOffline) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "Recipient Offline Signing is disabled"
                    )

                    listener.onError(
                        DSSigningException("Recipient Offline Signing is disabled")
                    )

                    return
                }

                if (!userSession.canSignOnMobile) {
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                    delegate.cacheStartSigningCeremony(
                        context,
                        envelopeId,
                        "Mobile signing disabled."
                    )

                    listener.onError(
                        DSSigningException("Mobile signing disabled.")
                    )

                    return
                }
            }

            // Photo signing requires the enableSignWithPhotoOfflineSigning preference to be on.
            if (!userSession.enableSignWithPhotoOfflineSigning) {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                delegate.cacheStartSigningCeremony(
                    context,
                    envelopeId,
                    "Sign with Photo setting is not enabled. Use signOffline API to start Envelope Offline Signing"
                )

                listener.onError(
                    DSSigningException("Sign with Photo setting is not enabled. Use signOffline API to start Envelope Offline Signing")
                )

                return
            }

            // Reached only with that setting on, so this rejects exactly when
            // handleSignWithPhotoCapture is off.
            if (userSession.enableSignWithPhotoOfflineSigning && !userSession.handleSignWithPhotoCapture) {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                delegate.cacheStartSigningCeremony(
                    context,
                    envelopeId,
                    "Sign with Photo Capture implementation is not enabled. Use signOffline API to start Envelope Offline Signing"
                )

                listener.onError(
                    DSSigningException("Sign with Photo Capture implementation is not enabled. Use signOffline API to start Envelope Offline Signing")
                )

                return
            }

            if (envelope.recipients.isNullOrEmpty()) {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                delegate.cacheStartSigningCeremony(
                    context,
                    envelopeId,
                    "Envelope contains no recipients"
                )

                listener.onError(
                    DSSigningException("Envelope contains no recipients")
                )

                return
            }

            // Same duplicate-signer rule as the plain path, keyed on lowercased email, lowercased
            // name and routing order.
            if (envelope.hasServerAssignedId != true || envelope.downloadStatus != DownloadStatus.DOWNLOADED) {
                val blockSigningString = LinkedHashSet<String>()
                for (recipient in envelope.recipients!!) {
                    val email = recipient.email ?: ""
                    val name = recipient.signerName ?: ""
                    val routingOrder = recipient.routingOrder
                    val blockString =
                        email.lowercase(Locale.ENGLISH) + "  " + name.lowercase(Locale.ENGLISH) + " " + routingOrder
                    if (blockSigningString.contains(blockString)) {
                        delegate.cacheStartSigningCeremony(
                            context,
                            envelopeId,
                            "You cannot repeat a signer in offline."
                        )

                        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                        listener.onError(
                            DSSigningException("You cannot repeat a signer in offline.")
                        )

                        return
                    }

                    blockSigningString.add(blockString)
                }
            }

            // postProcess is called inside both the try and the catch, so the metric is closed
            // once on either outcome.
            try {
                DocuSign.getInstance().offlineSigningDelegate.launchOfflineSigningFromSigningDelegate(
                    context,
                    envelopeId,
                    timestamp
                )

                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
            } catch (e: DSException) {
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)

                listener.onError(DSSigningException(e.message))
            }
        }
    }
}
