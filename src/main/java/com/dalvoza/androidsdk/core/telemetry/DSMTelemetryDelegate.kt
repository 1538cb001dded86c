package com.dalvoza.androidsdk.core.telemetry

import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.delegates.DSMBaseDelegate
import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.telemetry.db.repository.TelemetryRepository
import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException
import com.dalvoza.androidsdk.core.telemetry.listeners.DSMCacheEventListener
import com.dalvoza.androidsdk.core.telemetry.listeners.DSMDeleteEventListener
import com.dalvoza.androidsdk.core.telemetry.listeners.DSMDeleteEventsListener
import com.dalvoza.androidsdk.core.telemetry.listeners.DSMGetEventListener
import com.dalvoza.androidsdk.core.telemetry.listeners.DSMGetEventsListener
import com.dalvoza.androidsdk.core.telemetry.models.DSMClientContext
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvent
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.telemetry.workers.TelemetryWorker
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMNetworkUtils
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.core.util.Generated
import io.reactivex.CompletableObserver
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * DSMTelemetryDelegate is an abstract class that can be leveraged by each feature to provide custom implementation.
 */
abstract class DSMTelemetryDelegate : DSMBaseDelegate(), IDisposableHandler {
    companion object {
        internal const val TAG = "DSMTelemetryDelegate"
        private const val APPLICATION = "AndroidSDK"

        const val BATCH_LIMIT = 20

        const val INITIAL_DELAY = 1L
        const val SCHEDULED_DELAY = 30L
    }

    private lateinit var context: Context
    private val compositeDisposableHandler = CompositeDisposableHandler()
    private var telemetryRepository: TelemetryRepository? = null
    private var isFirstTimeSchedulingTelemetry = true
    private var telemetryEnabled = true
    private var isAppTelemetry = false
    var instrumentationKey: String? = null
    var application: String? = null
    lateinit var environment: DSMTelemetryEnvironment

    private var installedUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    var site: String
        get() {
            return environment.site
        }
        @Throws(DSMCoreException::class)
        set(site) {
            environment.site = site

            DSMCore.getInstance().secureStore?.setData("Site", site.toByteArray())
        }

    val isTelemetryEnabled: Boolean
        get() = telemetryEnabled

    abstract fun isAccessTokenOrApiPasswordValid(): Single<Boolean>

    /**
     * Method for initializing telemetry delegate.
     *
     * @param context A reference to the current application context that is needed to fetch context related info.
     * @param instrumentationKey The instrumentation key handed to the telemetry worker when sending events.
     * @param environment The environment to which the telemetry events are to be sent.
     */
    @Throws(DSMCoreException::class)
    fun init(context: Context, instrumentationKey: String, environment: DSMTelemetryEnvironment) {
        this.instrumentationKey = instrumentationKey
        application = appName
        this.environment = environment
        this.context = context
        isAppTelemetry = isAppTelemetry()

        telemetryRepository = DSMCore.getInstance().docuSignBaseDb?.telemetryEventDao()?.run {
            TelemetryRepository(this, isAppTelemetry)
        }

        if (telemetryRepository == null) {
            DSMLog.e(TAG, "Failed to create Telemetry repository")
        }

        installedUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Crashes are cached only when no telemetry handler was installed before
        if (installedUncaughtExceptionHandler !is TelemetryUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(TelemetryUncaughtExceptionHandler(true))
        } else {
            Thread.setDefaultUncaughtExceptionHandler(TelemetryUncaughtExceptionHandler(false))
        }
    }

    /**
     * Method for enabling/disabling telemetry event collection.
     *
     * @param on A boolean value that determines whether telemetry event collection shall be enabled/disabled.
     */
    @Suppress("unused")
    fun enableTelemetry(on: Boolean) {
        telemetryEnabled = on

        if (!on && Thread.getDefaultUncaughtExceptionHandler() !is RelayUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(RelayUncaughtExceptionHandler())
        } else if (on && Thread.getDefaultUncaughtExceptionHandler() is RelayUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(
                TelemetryUncaughtExceptionHandler(installedUncaughtExceptionHandler !is TelemetryUncaughtExceptionHandler)
            )
        }
    }

    @get:Generated
    private val kazmonSite: String?
        get() {
            val kazmonSite = DSMTelemetryEnvironment.Site.values().filter { it.name == environment.site }.run {
                if (isNotEmpty()) {
                    this.first().kazmonSite
                } else {
                    val site = DSMCore.getInstance().secureStore?.getData("Site")?.let { String(it) }
                    DSMTelemetryEnvironment.Site.values().filter { it.name == site }.run {
                        if (isNotEmpty()) {
                            this.first().kazmonSite
                        } else {
                            null
                        }
                    }
                }
            }

            return kazmonSite
        }

    @get:Generated
    private val commonProperties: Map<String, String>
        get() {
            val data = HashMap<String, String>()

            DSMNetworkUtils.getInstance().getNetworkAndAvailability().let {
                data["NetworkMode"] = it.type
                data["SubNetworkMode"] = it.subType
                data["Connectivity"] = if (it.available) "online" else "offline"
                data["IsFastNetworkConnection"] = it.isFastConnection.toString()
                data["SignalLevel"] = DSMNetworkUtils.getInstance().getSignalLevel(context, it).toString()
                data["UpStreamLinkSpeedKbps"] = it.upStreamLinkSpeedInKbps.toString()
                data["DownStreamLinkSpeedKbps"] = it.downStreamLinkSpeedInKbps.toString()
            }

            data["Device"] = DSMUtils.deviceName
            data["AndroidVersion"] = DSMUtils.getAndroidVersion()
            data["SDKVersion"] = DSMUtils.getSDKVersion()
            data["PackageName"] = DSMUtils.getPackageName(context)
            data["AccountID"] = DSMUtils.getAccountId()
            data["AccountName"] = DSMUtils.getAccountName()
            data["AppInstanceID"] = DSMUtils.getAppInstanceId()
            data["Site"] = site.orEmpty()
            data["TimeOfEvent"] = DSMDateUtils.format(Date())
            data["Locale"] = Locale.getDefault().language
            data["IntegratorKey"] = DSMUtils.getIntegratorKey()
            val ramInfo = DSMUtils.getDeviceRAMInfo(DSMCore.getInstance().context)
            data["device_memory"] = ramInfo.first
            data["device_low_memory"] = ramInfo.second

            return data
        }

    /**
     * Utility method for caching generic Telemetry event.
     *
     * @param category The event category.
     * @param event The event that happened.
     * @param dataMap The key-value map for the event containing other event specific data.
     * @param awaitWrite Whether the calling thread waits until the event is written.
     */
    @Generated
    fun cacheTelemetryEvent(category: String, event: String, dataMap: MutableMap<String, String>, awaitWrite: Boolean = false) {
        dataMap.putAll(commonProperties)

        cacheEvent(
            DSMTelemetryEvent(
                DSMClientContext(environment.environment, kazmonSite, application),
                category,
                event,
                eventType,
                dataMap,
                DSMUtils.getAppVersion(context),
                UUID.randomUUID().toString()
            ),
            object : DSMCacheEventListener {
                override fun onSuccess(eventId: String) {
                    DSMLog.d(TAG, "Telemetry caching event successful")
                }

                override fun onError(exception: DSMTelemetryException) {
                    DSMLog.e(TAG, exception)
                }
            },
            awaitWrite
        )
    }

    /**
     * Utility method for caching crash Telemetry event. The calling thread waits until the event
     * is written, as the process ends once the crash is handed on.
     *
     * @param exception The Throwable that was thrown.
     */
    @Suppress("Deprecation")
    fun cacheCrashTelemetryEvent(exception: Throwable) {
        val data = HashMap<String, String>()

        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        exception.printStackTrace(printWriter)

        var errorReason = stringWriter.toString()
        if (!TextUtils.isEmpty(errorReason)) {
            if (errorReason.length > 2048) {
                errorReason = errorReason.substring(0, 2048)
            }
            data["error_reason"] = errorReason
        }

        cacheTelemetryEvent(
            TelemetryEventCategory.CRASH.category,
            TelemetryEventCategory.CRASH.event,
            data,
            true
        )
    }

    /**
     * Utility method for caching button tap Telemetry event.
     *
     * @param envelopeId The envelope ID.
     * @param recipientId The recipient ID.
     * @param screenName The screen name where the button is located.
     * @param buttonText The button text.
     */
    @Throws(DSMCoreException::class)
    fun cacheButtonTapEvent(envelopeId: String?, recipientId: String?, screenName: String, buttonText: String) {
        val data = HashMap<String, String>()

        if (envelopeId != null) {
            data["envelopeID"] = envelopeId
        }

        if (recipientId != null) {
            data["recipientID"] = recipientId.toString()
        }

        data["accountID"] = DSMUtils.getAccountId()
        data["screen_name"] = screenName
        data["button"] = buttonText

        cacheTelemetryEvent(
            TelemetryEventCategory.BUTTON_TAP.category,
            TelemetryEventCategory.BUTTON_TAP.event,
            data
        )
    }

    /**
     * Utility method for caching rest api Telemetry event.
     *
     * @param traceToken The trace token identifying the REST API call.
     * @param apiPath The URL endpoint of the REST API that was called.
     * @param method The HTTP method of the REST API call.
     * @param startTime The time before the REST API call was executed.
     * @param endTime The time after the REST API call was executed.
     * @param errorReason Error reason in case if the REST API call fails.
     * @param eventDataMap Event data in a map to be logged for Rest API event
     */
    @Throws(DSMCoreException::class)
    fun cacheRestApiEvent(traceToken: String?,
                          apiPath: String?,
                          method: String?,
                          startTime: Long,
                          endTime: Long,
                          errorReason: String?,
                          eventDataMap: Map<String, String>? = null) {
        val data = HashMap<String, String>()

        data["accountID"] = DSMUtils.getAccountId()

        if (apiPath != null) {
            data["api_path"] = apiPath
        }

        if (method != null) {
            data["method"] = method
        }

        if (startTime > 0) {
            data["start_time"] = DSMDateUtils.format(Date(startTime))
        }

        if (endTime > 0) {
            data["end_time"] = DSMDateUtils.format(Date(endTime))
        }

        if (endTime > startTime) {
            data["duration"] = (endTime - startTime).toString()
        }

        if (errorReason != null) {
            data["error_reason"] = errorReason
        }

        if (eventDataMap != null) {
            data.putAll(eventDataMap)
        }

        // Log a telemetry rest api call event
        cacheTelemetryEventWithTraceToken(
            TelemetryEventCategory.REST_API_CALLS.category,
            TelemetryEventCategory.REST_API_CALLS.event,
            traceToken,
            data
        )
    }

    @Generated
    private fun cacheTelemetryEventWithTraceToken(
        category: String, event: String, traceToken: String?,
        dataMap: HashMap<String, String>
    ) {
        dataMap.putAll(commonProperties)
        cacheEvent(
            DSMTelemetryEvent(
                DSMClientContext(environment?.environment, kazmonSite, application),
                category, event, eventType, dataMap, DSMUtils.getAppVersion(context),
                traceToken
            ),
            object : DSMCacheEventListener {
                override fun onSuccess(eventId: String) {
                    DSMLog.d(TAG, "Telemetry caching event successful")
                }

                override fun onError(exception: DSMTelemetryException) {
                    DSMLog.e(TAG, exception)
                }
            }
        )
    }

    /**
     * Utility method for caching performance metrics event.
     *
     * @param apiName The name of the performance metric events api.
     * @param startTime The start time of the performance monitoring event.
     * @param endTime The end time of the performance monitoring event.
     */
    @Throws(DSMCoreException::class)
    fun cachePerformanceMetricsEvent(apiName: String?, startTime: Long, endTime: Long) {
        val data = HashMap<String, String>()

        if (apiName != null) {
            data["api_name"] = apiName
        }

        if (startTime > 0) {
            data["start_time"] = DSMDateUtils.format(Date(startTime))
        }

        if (endTime > 0) {
            data["end_time"] = DSMDateUtils.format(Date(endTime))
        }

        if (endTime > startTime) {
            data["duration"] = (endTime - startTime).toString()
        }

        data["accountID"] = DSMUtils.getAccountId()

        cacheTelemetryEvent(
            TelemetryEventCategory.PERFORMANCE_MONITORING.category,
            TelemetryEventCategory.PERFORMANCE_MONITORING.event,
            data
        )
    }

    /**
     * Method for caching Telemetry event.
     *
     * @param event A reference to an instance of [DSMTelemetryEvent] class.
     * @param listener A reference to the [DSMCacheEventListener] listener.
     * @param awaitWrite Whether the calling thread waits until the event is written.
     */
    fun cacheEvent(event: DSMTelemetryEvent, listener: DSMCacheEventListener, awaitWrite: Boolean = false) {
        if (!telemetryEnabled) {
            listener.onError(DSMTelemetryException("105", "Telemetry not enabled"))
            return
        }

        telemetryRepository?.run {
            val caching = cacheEventSingle(event).subscribeOn(Schedulers.io()).cache()
            caching.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<String> {
                    private var cacheEventDisposable: Disposable? = null

                    override fun onSuccess(eventId: String) {
                        cacheEventDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.d(TAG, "Event cached successfully")

                        val context = DSMCore.getInstance().context

                        if (isFirstTimeSchedulingTelemetry) {
                            scheduleAndSendTelemetry(INITIAL_DELAY)
                            isFirstTimeSchedulingTelemetry = false
                        } else if (!isSendingTelemetryScheduled(context)) {
                            scheduleAndSendTelemetry(SCHEDULED_DELAY)
                        }

                        listener.onSuccess(eventId)
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        cacheEventDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(exception: Throwable) {
                        cacheEventDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.e(TAG, "Error occurred while caching event")

                        (exception as? DSMTelemetryException)?.let {
                            listener.onError(it)
                        }
                    }
                })
            // A failed write has already gone to the observer above, so the wait ends on it too.
            if (awaitWrite) caching.onErrorReturnItem("").blockingGet()
        }
    }

    /**
     * Method for getting the Telemetry event from database.
     *
     * @param eventId The ID of the event.
     * @param listener A reference to the [DSMGetEventListener] listener.
     */
    fun getEvent(eventId: String, listener: DSMGetEventListener) {
        telemetryRepository?.run {
            getEventSingle(eventId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<DSMTelemetryEvent> {
                    private var getEventDisposable: Disposable? = null

                    override fun onSuccess(event: DSMTelemetryEvent) {
                        getEventDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.d(TAG, "Retrieved Event successfully")

                        listener.onSuccess(event)
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        getEventDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(exception: Throwable) {
                        getEventDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.e(TAG, "Error occurred while retrieving event")

                        (exception as? DSMTelemetryException)?.let {
                            listener.onError(it)
                        }
                    }
                })
        }
    }

    /**
     * Method for getting all the Telemetry event from database.
     *
     * @param listener A reference to the [DSMGetEventsListener] listener.
     */
    fun getAllEvents(listener: DSMGetEventsListener) {
        telemetryRepository?.run {
            getAllEventsSingle().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<List<DSMTelemetryEvent>> {
                    private var getEventsDisposable: Disposable? = null

                    override fun onSuccess(events: List<DSMTelemetryEvent>) {
                        getEventsDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.d(TAG, "Retrieved Events successfully")

                        listener.onSuccess(events)
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        getEventsDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(exception: Throwable) {
                        getEventsDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.e(TAG, "Error occurred while retrieving events")

                        (exception as? DSMTelemetryException)?.let {
                            listener.onError(it)
                        }
                    }
                })
        }
    }

    /**
     * Method for getting a batch of Telemetry events from database.
     *
     *@param listener A reference to the [DSMGetEventsListener] listener.
     */
    fun getBatchEvents(listener: DSMGetEventsListener) {
        telemetryRepository?.run {
            getBatchEventsSingle(BATCH_LIMIT).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe(object : SingleObserver<List<DSMTelemetryEvent>> {
                    private var getBatchEventsDisposable: Disposable? = null

                    override fun onSuccess(events: List<DSMTelemetryEvent>) {
                        getBatchEventsDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.d(TAG, "Retrieved Events successfully")

                        listener.onSuccess(events)
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        getBatchEventsDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(exception: Throwable) {
                        getBatchEventsDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.e(TAG, "Error occurred while retrieving batch events")

                        (exception as? DSMTelemetryException)?.let {
                            listener.onError(it)
                        }
                    }
                })
        }
    }

    /**
     * Method for deleting the Telemetry event from database.
     *
     * @param eventId The ID of the event.
     * @param listener A reference to the [DSMDeleteEventListener] listener.
     */
    fun deleteEvent(eventId: String, listener: DSMDeleteEventListener) {
        telemetryRepository?.run {
            deleteEventSingle(eventId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<String> {
                    private var deleteEventDisposable: Disposable? = null

                    override fun onSuccess(deletedEventId: String) {
                        deleteEventDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.d(TAG, "Deleted Event successfully")

                        listener.onSuccess(deletedEventId)
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        deleteEventDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(exception: Throwable) {
                        deleteEventDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.e(TAG, "Error occurred while deleting event")

                        (exception as? DSMTelemetryException)?.let {
                            listener.onError(it)
                        }
                    }
                })
        }
    }

    /**
     * Method for deleting all the Telemetry events from database.
     *
     * @param listener A reference to the [DSMDeleteEventsListener] listener.
     */
    fun deleteAllEvents(listener: DSMDeleteEventsListener) {
        telemetryRepository?.run {
            deleteAllEventsCompletable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    private var deleteEventsDisposable: Disposable? = null

                    override fun onComplete() {
                        deleteEventsDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.d(TAG, "Deleted Events successfully")

                        listener.onSuccess()
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        deleteEventsDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(exception: Throwable) {
                        deleteEventsDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.e(TAG, "Error occurred while deleting events")

                        (exception as? DSMTelemetryException)?.let {
                            listener.onError(it)
                        }
                    }
                })
        }
    }

    /**
     * Method for deleting a certain number of Telemetry events from database.
     *
     * @param listener A reference to the [DSMDeleteEventsListener] listener.
     */
    fun deleteBatchEvents(listener: DSMDeleteEventsListener) {
        telemetryRepository?.run {
            deleteBatchEventsCompletable(BATCH_LIMIT).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .subscribe(object : CompletableObserver {
                    private var deleteEventsDisposable: Disposable? = null

                    override fun onComplete() {
                        deleteEventsDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.d(TAG, "Deleted Events successfully")

                        listener.onSuccess()
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        deleteEventsDisposable = disposable
                        addDisposableToCompositeDisposable(disposable)
                    }

                    override fun onError(exception: Throwable) {
                        deleteEventsDisposable?.run {
                            removeDisposableFromCompositeDisposable(this)
                        }

                        DSMLog.e(TAG, "Error occurred while deleting events")

                        (exception as? DSMTelemetryException)?.let {
                            listener.onError(it)
                        }
                    }
                })
        }
    }

    private fun scheduleAndSendTelemetry(delay: Long) {
        // Make a work request to schedule upload
        val telemetryRequest = OneTimeWorkRequest.Builder(TelemetryWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(delay, TimeUnit.SECONDS)
            .setInputData(
                Data.Builder()
                    .putString(
                        "InstrumentationKey",
                        instrumentationKey
                    )
                    .putBoolean("IsAppEvent", isAppTelemetry)
                    .build()
            )
            .addTag("TELEMETRY_WORKER_ID")
            .build()

        WorkManager.getInstance(context)
            .enqueueUniqueWork("TELEMETRY_WORKER_ID", ExistingWorkPolicy.REPLACE, telemetryRequest)
    }

    @Generated
    private fun isSendingTelemetryScheduled(context: Context): Boolean {
        var isSendingScheduled = false

        try {
            WorkManager.getInstance(context).getWorkInfosByTag("TELEMETRY_WORKER_ID").get()?.run {
                // The state of the last work info decides the result
                forEach {
                    isSendingScheduled = it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
                }
            }
        } catch (executionException: ExecutionException) {
            DSMLog.e(TAG, executionException)
        } catch (interruptedException: InterruptedException) {
            DSMLog.e(TAG, interruptedException)
        }

        return isSendingScheduled
    }

    open val appName: String
        get() = APPLICATION

    open val eventType: String
        get() = "DocuSign.Monitoring.AndroidSDKEvent"

    /**
     * Method for checking whether it is enterprise event or app event
     * @return true or false depending on whether it is app or enterprise telemetry
     */
    open fun isAppTelemetry(): Boolean {
        isAppTelemetry = false
        return false
    }

    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return compositeDisposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        compositeDisposableHandler.clearAllDisposables()
    }

    @Generated
    inner class TelemetryUncaughtExceptionHandler(private val cache: Boolean) :
        Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, exception: Throwable) {
            if (cache) {
                DSMLog.e(TAG, exception.message ?: "Exception occurred")
                cacheCrashTelemetryEvent(exception)
            }

            installedUncaughtExceptionHandler?.run {
                uncaughtException(thread, exception)
            }
        }
    }

    @Generated
    inner class RelayUncaughtExceptionHandler() : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, exception: Throwable) {
            installedUncaughtExceptionHandler?.run {
                uncaughtException(thread, exception)
            }
        }
    }
}
