/*
 * Tests the SDK's telemetry upload end to end under Robolectric. Each test logs in through TestSdk
 * and waits on the unique work named TelemetryWorker.TELEMETRY_WORKER_ID. It then checks the
 * work's final state against what the server received and what is still cached in the telemetry
 * DAO's table. Setup marks the active network validated and gives WorkManagerImpl a new instance
 * of its own before any test runs. Teardown clears that instance and stops the SDK.
 */
package com.dalvoza.androidsdk.core.telemetry

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.telemetry.db.models.DbTelemetryEvent
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.telemetry.workers.TelemetryWorker
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The events the SDK caches in Room, uploaded by TelemetryWorker through WorkManager and then removed. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {

    /** A device online, and WorkManager as the app's merged manifest would start it, on an in-memory database of its own. */
    @Before
    fun startWorkManager() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(RuntimeEnvironment.getApplication(), config,
            WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    @After
    fun tearDown() {
        // Cleared before TestSdk.stop, so the next test's setup installs its own instance instead
        // of finding this one.
        WorkManagerImpl.setDelegate(null)
        TestSdk.stop()
    }

    @Test
    fun cachedEventsAreUploadedInABatchAndRemovedOnceSent() {
        TestSdk.loggedIn()
        assertEquals(WorkInfo.State.SUCCEEDED, telemetryWork())

        val sent = TestSdk.server.telemetryEvents()
        // The range checks that the login produced at least one uploaded event and that the server
        // saw no more than twenty in all.
        assertTrue(sent.size in 1..20)
        assertTrue(sent.any { it.category == TelemetryEventCategory.AUTHENTICATION.category })
        assertTrue(sent.all { it.instrumentationKey == DSMCore.getInstance().telemetryDelegate.instrumentationKey })
        val left = cachedEvents().map { it.traceToken }
        // Trace tokens tie a server copy to its cached row, so any token present in both means a
        // sent event was not removed from the cache.
        assertTrue(sent.none { it.traceToken in left })
    }

    @Test
    fun eventsStayCachedWhenTheUploadFails() {
        TestSdk.loggedIn()
        TestSdk.server.stop()
        val cachedBefore = cachedEvents().size

        // With the server stopped the work must end FAILED. The cache may gain new events but must
        // not lose any of those it held before.
        assertEquals(WorkInfo.State.FAILED, telemetryWork())
        assertTrue(cachedEvents().size >= cachedBefore)
    }

    @Test
    fun theWorkerFinishesWithoutADatabase() {
        TestSdk.loggedIn()
        val db = DSMCore.getInstance().docuSignBaseDb
        // The database is taken away only for the worker run and put back afterwards, so teardown
        // stops the SDK with its database in place.
        DSMCore.getInstance().docuSignBaseDb = null

        assertEquals(WorkInfo.State.FAILED, telemetryWork())
        DSMCore.getInstance().docuSignBaseDb = db
    }

    @Test
    fun aCrashIsCachedBeforeItIsHandedOnToTheHandlerThatEndsTheProcess() {
        val given = Thread.getDefaultUncaughtExceptionHandler()
        var cachedWhenHandedOn: List<DbTelemetryEvent>? = null
        // This handler is the one the SDK is expected to hand crashes on to, and it snapshots the
        // cache at that moment. The Io handler is reset first so the snapshot's own query is not
        // delayed.
        Thread.setDefaultUncaughtExceptionHandler { _, _ ->
            RxJavaPlugins.setIoSchedulerHandler(null)
            cachedWhenHandedOn = cachedEvents()
        }
        try {
            TestSdk.loggedIn()
            // Writes start late, so a crash handed on before its write is done finds no row.
            RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { work -> Thread { Thread.sleep(300); work.run() }.start() } }
            // Calls whichever handler is the default after login, expecting it to be the SDK's
            // handler, which records the crash and then hands it on to the lambda above.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("Signing broke"))
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
            Thread.setDefaultUncaughtExceptionHandler(given)
        }

        // Passes only if the crash row, with the exception message in error_reason, was already
        // stored when the lambda ran, despite the 300 ms delay on every Io write.
        assertTrue(cachedWhenHandedOn!!.any { it.eventCategory == TelemetryEventCategory.CRASH.category &&
            it.data!!["error_reason"]!!.contains("Signing broke") })
    }

    private fun cachedEvents(): List<DbTelemetryEvent> {
        val dao = DSMCore.getInstance().docuSignBaseDb!!.telemetryEventDao()
        // defer makes the DAO call itself, not only the subscription, run on an io thread, and
        // blockingGet waits for the rows.
        return Single.defer { dao.getAllEvents() }.subscribeOn(Schedulers.io()).blockingGet()
    }

    /** Lets time pass on the main thread until the telemetry work has finished, and gives its final state. */
    private fun telemetryWork(): WorkInfo.State {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        var state: WorkInfo.State? = null
        // A wall-clock limit of 20 seconds; check throws with the last seen state if the work has
        // not finished by then.
        val end = System.currentTimeMillis() + 20000
        while (state?.isFinished != true) {
            check(System.currentTimeMillis() < end) { "Telemetry work still $state" }
            // Each turn advances the main looper by 500 ms of Robolectric time, then sleeps 50 ms
            // of real time so WorkManager's background executor can progress between reads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
            // Reads the last WorkInfo for the unique name. A null state, as before any work is
            // enqueued, keeps the loop going.
            state = workManager.getWorkInfosForUniqueWork(TelemetryWorker.TELEMETRY_WORKER_ID).get().lastOrNull()?.state
        }
        return state
    }
}
