package com.dalvoza.androidsdk

import android.content.Intent
import android.view.WindowManager
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryEnvironment
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMMode
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.ui.activities.ConsumerDisclosureActivity
import com.dalvoza.androidsdk.util.DSMode
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android application, activities and main looper that the SDK needs,
 * without a device.
 */
@RunWith(RobolectricTestRunner::class)
class DocuSignTest {

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun initStartsTheSdkAndTheEnvironmentPointsItsServers() {
        val app = TestSdk.start()

        val docuSign = DocuSign.init(app, "integration-key", DSMode.PRODUCTION)
        docuSign.environment = DSEnvironment.PRODUCTION_ENVIRONMENT

        assertSame(docuSign, DocuSign.getInstance())
        assertEquals(DSMMode.PRODUCTION, DSMLog.getMode())
        // The account server base URL is the server address plus a trailing slash, and the REST
        // base adds restapi/; the telemetry config and the telemetry delegate must both report the
        // same environment.
        assertEquals("${TestSdk.server.address}/", DSMCore.getInstance().networkConfig.accountServerBaseUrl)
        assertEquals("${TestSdk.server.address}/restapi/", DSMCore.getInstance().networkConfig.restBaseUrl)
        assertEquals(DSMTelemetryEnvironment.PRODUCTION_ENVIRONMENT, DSMCore.getInstance().telemetryConfig.environment)
        assertEquals(DSMTelemetryEnvironment.PRODUCTION_ENVIRONMENT, DSMCore.getInstance().telemetryDelegate.environment)
    }

    @Test
    fun initWithSecretAndRedirectInDemoKeepsTheAppInstanceIdAcrossStarts() {
        val app = TestSdk.start()
        // The five-argument init stores the client secret and redirect URI; with DEBUG mode the
        // environment comes out as demo, as asserted below.
        val docuSign = DocuSign.init(app, "integration-key", "client-secret", "app://callback", DSMode.DEBUG)
        val appInstanceId = docuSign.getAppInstanceId()

        assertEquals("client-secret", DSMCore.getInstance().clientSecret)
        assertEquals("app://callback", DSMCore.getInstance().redirectUri)
        assertEquals(DSMMode.DEBUG, DSMLog.getMode())
        assertEquals(DSEnvironment.DEMO_ENVIRONMENT, docuSign.environment)
        assertEquals(DSMTelemetryEnvironment.DEMO_ENVIRONMENT, DSMCore.getInstance().telemetryConfig.environment)

        // Stopping and restarting resets the singletons, yet the id read after a fresh production
        // init still matches, so the id must be kept in storage that survives the reset.
        TestSdk.stop()
        DocuSign.init(TestSdk.start(), "integration-key", DSMode.PRODUCTION)
        assertEquals(appInstanceId, DocuSign.getInstance().getAppInstanceId())
    }

    @Test
    fun telemetryOffCachesNoEvents() {
        val app = TestSdk.start()
        val docuSign = DocuSign.init(app, "integration-key", DSMode.DEBUG)
        // Telemetry is switched off before any other SDK activity, so the login below is the first
        // thing that could record events.
        docuSign.enableTelemetry(false)
        assertFalse(docuSign.isTelemetryEnabled())

        var loggedIn: Any? = null
        docuSign.authenticationDelegate.login(TestSdk.server.issueAccessToken(TestSdk.server.addUser("Ann", "ann@example.com").userId),
            null, 3600, app, object : DSAuthenticationListener {
                override fun onSuccess(user: DSUser) { loggedIn = user }
                override fun onError(exception: DSAuthenticationException) { loggedIn = exception }
            })
        // Pumps the main looper until a user arrives; a login error would leave this waiting until
        // awaitMain times out.
        TestSdk.awaitMain { loggedIn is DSUser }

        // The DAO query is built lazily with defer, run on an IO scheduler and awaited with
        // blockingGet, which keeps the database read off the main thread.
        val dao = DSMCore.getInstance().docuSignBaseDb!!.telemetryEventDao()
        assertTrue(Single.defer { dao.getAllEvents() }.subscribeOn(Schedulers.io()).blockingGet().isEmpty())
    }

    @Test
    fun theSdkScreensFollowTheScreenCaptureSetting() {
        val app = TestSdk.start()
        val docuSign = DocuSign.init(app, "integration-key", DSMode.DEBUG)
        // Builds a fresh consumer disclosure screen on each call, given agreement text, so it
        // reads the capture setting as it stands at that moment.
        fun screenIsSecure(): Boolean {
            val intent = Intent(app, ConsumerDisclosureActivity::class.java)
                .putExtra(ConsumerDisclosureActivity.EXTRA_AGREEMENT_TEXT, "Agree")
            val activity = Robolectric.buildActivity(ConsumerDisclosureActivity::class.java, intent).setup().get()
            // The bitwise and isolates FLAG_SECURE from the window's other flags; a non-zero
            // result means the window blocks screen capture.
            return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        }

        // A screen built with the default setting is secure; after allowScreenCapture(true), a
        // newly built screen lacks the flag.
        assertTrue(screenIsSecure())
        docuSign.allowScreenCapture(true)
        assertTrue(docuSign.isScreenCaptureAllowed())
        assertFalse(screenIsSecure())
    }
}
