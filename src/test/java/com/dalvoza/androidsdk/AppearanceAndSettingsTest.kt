/*
 * Checks, under Robolectric against TestSdk's server, that appearance and custom settings given
 * through the SDK's delegates reach its screens and flows. Tests build the activity the SDK
 * started from its intent and read view colors, WebView settings or which screen was launched.
 * Others inspect the server's recorded requests or the telemetry table. Each test starts the SDK
 * itself through TestSdk.start with init, or through TestSdk.loggedIn, and tearDown stops it.
 */
package com.dalvoza.androidsdk

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.dsmodels.DSAppearance
import com.dalvoza.androidsdk.dsmodels.DSCustomSettings
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSTheme
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSCaptiveSigningListener
import com.dalvoza.androidsdk.listeners.DSOnlineUseTemplateListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.CaptiveSigningActivity
import com.dalvoza.androidsdk.ui.activities.ConsumerDisclosureActivity
import com.dalvoza.androidsdk.ui.activities.OnlineSigningActivity
import com.dalvoza.androidsdk.ui.activities.UseOnlineEnvelopeActivity
import com.dalvoza.androidsdk.util.DSMode
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The appearance and the custom settings an app gives, as the SDK's screens and flows read them. */
@RunWith(RobolectricTestRunner::class)
class AppearanceAndSettingsTest {

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun theScreensShowTheAppearance() {
        val app = TestSdk.start()
        val logo = ColorDrawable(Color.YELLOW)
        // The appearance is set before the screen is built; the screen's toolbar color, status bar
        // color, logo and title color are then checked against it.
        DocuSign.init(app, "integration-key", DSMode.DEBUG).appearanceDelegate.appearance = DSAppearance.Builder()
            .setActionBarColor(ColorDrawable(Color.RED)).setStatusBarColor(ColorDrawable(Color.BLUE))
            .setActionBarLogo(logo).setActionBarTitleTextColor(ColorDrawable(Color.GREEN)).build()
        // The screen is given its agreement text extra, as it would be when started by the SDK.
        val intent = Intent(app, ConsumerDisclosureActivity::class.java)
            .putExtra(ConsumerDisclosureActivity.EXTRA_AGREEMENT_TEXT, "Agree")

        val screen = Robolectric.buildActivity(ConsumerDisclosureActivity::class.java, intent).setup().get()

        assertEquals(Color.RED, (screen.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        assertEquals(Color.BLUE, screen.window.statusBarColor)
        // assertSame checks that the toolbar shows the very drawable that was given, not an equal
        // one.
        assertSame(logo, screen.findViewById<ImageView>(R.id.toolbar_logo).drawable)
        assertEquals(View.VISIBLE, screen.findViewById<ImageView>(R.id.toolbar_logo).visibility)
        assertEquals(Color.GREEN, screen.findViewById<TextView>(R.id.toolbar_title).currentTextColor)
    }

    @Test
    fun theThemeSetsTheNightModeAndOnlyAValidDateFormatIsKept() {
        val app = TestSdk.start()
        val appearance = DocuSign.init(app, "integration-key", DSMode.DEBUG).appearanceDelegate

        // Each theme is checked right after it is assigned, so the default night mode must change
        // on assignment, with no screen open.
        mapOf(DSTheme.DARK to AppCompatDelegate.MODE_NIGHT_YES, DSTheme.SYSTEM to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            DSTheme.LIGHT to AppCompatDelegate.MODE_NIGHT_NO).forEach { (theme, nightMode) ->
            appearance.theme = theme
            assertEquals(nightMode, AppCompatDelegate.getDefaultNightMode())
        }
        appearance.setDateFormat(app, "dd/MM/yyyy")
        // The invalid pattern must be rejected, leaving the earlier valid format in place.
        appearance.setDateFormat(app, "not a date format")
        assertEquals("dd/MM/yyyy", appearance.getDateFormat(app))
    }

    @Test
    fun theSigningWebViewTakesFileContentAndDomStorageSettings() {
        val app = TestSdk.start()
        val docuSign = DocuSign.init(app, "integration-key", DSMode.DEBUG)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Two rounds with opposite values show that the settings take effect on each launch, not
        // only on the first one.
        for (on in listOf(true, false)) {
            docuSign.customSettingsDelegate.enableFileAccess(app, on)
            // Third-party content access is set opposite to the other settings, so swapping it
            // with another setting would fail the assertion.
            docuSign.customSettingsDelegate.enableThirdPartyContentAccess(app, !on)
            docuSign.customSettingsDelegate.enableDomStorage(app, on)
            // Launches captive signing at the server's signing URL, with envelope ID e and
            // recipient ID 1; the listener ignores every result.
            docuSign.signingDelegate.launchCaptiveSigning(host, "${TestSdk.server.address}/signing/e/1", "e", "1",
                object : DSCaptiveSigningListener {
                    override fun onCancel(envelopeId: String, recipientId: String) {}
                    override fun onError(envelopeId: String?, exception: DSSigningException) {}
                    override fun onSuccess(envelopeId: String) {}
                    override fun onStart(envelopeId: String) {}
                    override fun onRecipientSigningSuccess(envelopeId: String, recipientId: String) {}
                    override fun onRecipientSigningError(envelopeId: String, recipientId: String, exception: DSSigningException) {}
                })
            // nextStartedActivity takes the intent this launch started, so the next round sees
            // only its own launch.
            val screen = Robolectric.buildActivity(CaptiveSigningActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
            TestSdk.awaitMain { screen.findViewById<WebView>(R.id.ds_online_signing_web_view) != null }

            val settings = screen.findViewById<WebView>(R.id.ds_online_signing_web_view).settings
            // File access is expected in both allowFileAccess and allowFileAccessFromFileURLs,
            // third-party content access in allowContentAccess, and DOM storage in
            // domStorageEnabled.
            assertEquals(listOf(on, on, !on, on), listOf(settings.allowFileAccess, settings.allowFileAccessFromFileURLs,
                settings.allowContentAccess, settings.domStorageEnabled))
        }
    }

    @Test
    fun theTemplateRecipientsScreenShowsUnlessTheSettingsTurnItOff() {
        // The template is added to the first account of the logged-in user.
        val accountId = TestSdk.loggedIn().accounts[0].accountId
        val app = RuntimeEnvironment.getApplication()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val templateId = TestSdk.server.addTemplate(accountId, TemplateSpec("Sale",
            listOf(DocumentSpec("Contract", StandInPdf.pdf("terms"))),
            listOf(RoleSpec("Buyer", name = "Ann Buyer", email = "ann@example.com", tabs = listOf(TabSpec("signHere"))))))
        val docuSign = DocuSign.getInstance()
        docuSign.appearanceDelegate.appearance = DSAppearance.Builder()
            .setBottomToolbarButtonColor(ColorDrawable(Color.MAGENTA)).setBottomToolbarButtonTextColor(ColorDrawable(Color.CYAN)).build()
        // Applies the recipients-screen setting, starts the template flow, and returns the intent
        // the SDK then starts. onError rethrows, so any template failure fails the test.
        fun useTemplate(display: Boolean): Intent {
            docuSign.customSettingsDelegate.customSettings =
                DSCustomSettings.Builder().setDisplayTemplateRecipientsScreen(app, display).build()
            docuSign.templateDelegate.useTemplateOnline(host, templateId, DSEnvelopeDefaults(emailSubject = "Sale"),
                object : DSOnlineUseTemplateListener {
                    override fun onComplete(envelopeId: String, onlySent: Boolean) {}
                    override fun onStart(envelopeId: String) {}
                    override fun onError(envelopeId: String?, exception: DSTemplateException) = throw exception
                    override fun onCancel(envelopeId: String, recipientId: String) {}
                    override fun onRecipientSigningSuccess(envelopeId: String, recipientId: String) {}
                    override fun onRecipientSigningError(envelopeId: String, recipientId: String, exception: DSTemplateException) {}
                })
            // Peeking waits without consuming the intent; nextStartedActivity then takes it, so
            // the second call sees only its own launch.
            TestSdk.awaitMain { shadowOf(host).peekNextStartedActivity() != null }
            return shadowOf(host).nextStartedActivity
        }

        val recipientsScreen = useTemplate(true)
        assertEquals(UseOnlineEnvelopeActivity::class.java.name, recipientsScreen.component?.className)
        val send = Robolectric.buildActivity(UseOnlineEnvelopeActivity::class.java, recipientsScreen).setup().get()
            .findViewById<Button>(R.id.bottom_toolbar_action)
        // The appearance's bottom toolbar colors must show on the action button of the recipients
        // screen.
        assertEquals(Color.MAGENTA, (send.background as ColorDrawable).color)
        assertEquals(Color.CYAN, send.currentTextColor)

        // With the setting off, the flow goes straight to the signing screen. The count of one
        // across both calls means only one of the two runs created an envelope.
        assertEquals(OnlineSigningActivity::class.java.name, useTemplate(false).component?.className)
        assertEquals(1, TestSdk.server.envelopes().size)
    }

    @Test
    fun loginLeavesOutAccountSettingsAndDisclosureWhenTheSettingsSaySo() {
        val app = RuntimeEnvironment.getApplication()
        DSCustomSettings.Builder().setIncludeAccountSettingsWhileLogin(app, false)
            .setIncludeConsumerDisclosureWhileLogin(app, false)

        // Login happens after the settings are given, so the recorded requests show whether login
        // fetched account settings or the consumer disclosure.
        TestSdk.loggedIn()

        // A request ending in /settings or containing /consumer_disclosure would mean login still
        // fetched what the settings left out.
        assertTrue(TestSdk.server.requests().none { it.endsWith("/settings") || "/consumer_disclosure" in it })
    }

    @Test
    fun performanceMonitoringRecordsThePublicCalls() {
        val app = TestSdk.start()
        val docuSign = DocuSign.init(app, "integration-key", DSMode.DEBUG)
        // Monitoring is turned on before the public call it should record.
        docuSign.customSettingsDelegate.enablePerformanceMonitoring(app, true)

        docuSign.appearanceDelegate.setDateFormat(app, "dd/MM/yyyy")

        val dao = DSMCore.getInstance().docuSignBaseDb!!.telemetryEventDao()
        // Reads the DAO on an IO scheduler and polls until an event with api_name
        // DSAppearanceDelegate.setDateFormat appears, allowing the write to land after the call
        // returns.
        TestSdk.awaitMain {
            Single.defer { dao.getAllEvents() }.subscribeOn(Schedulers.io()).blockingGet()
                .any { it.data?.get("api_name") == "DSAppearanceDelegate.setDateFormat" }
        }
    }
}
