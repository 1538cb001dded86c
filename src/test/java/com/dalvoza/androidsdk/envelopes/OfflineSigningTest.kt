/*
 * Signs cached templates and envelopes offline and follows the screens the SDK starts. Kit.opened
 * waits for each started activity, checks its class and builds it, and Kit.signedOffline opens the
 * offline signing and post-signing screens in turn. Each test caches a one-role template or
 * composes an envelope, starts the flow from a bare host activity, then reads the cached result to
 * check sync status, signer and tabs. The last test checks the errors from the account's offline
 * flag, the two photo settings, and envelope defaults that do not fit the template.
 */
package com.dalvoza.androidsdk.envelopes

import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.widget.Button
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.connector.DSMSDKConnector
import com.dalvoza.androidsdk.connector.offline.DSMOfflineEvent
import com.dalvoza.androidsdk.connector.offline.DSMOfflineSigningConnector
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.dsmodels.DSCustomSettings
import com.dalvoza.androidsdk.dsmodels.DSDocumentInsertAtPosition
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaultsUniqueRecipientSelectorType
import com.dalvoza.androidsdk.dsmodels.DSRecipientDefault
import com.dalvoza.androidsdk.envelopes.Kit.cached
import com.dalvoza.androidsdk.envelopes.Kit.composed
import com.dalvoza.androidsdk.envelopes.Kit.context
import com.dalvoza.androidsdk.envelopes.Kit.envelopes
import com.dalvoza.androidsdk.envelopes.Kit.heard
import com.dalvoza.androidsdk.envelopes.Kit.host
import com.dalvoza.androidsdk.envelopes.Kit.opened
import com.dalvoza.androidsdk.envelopes.Kit.signedOffline
import com.dalvoza.androidsdk.exceptions.DSException
import com.dalvoza.androidsdk.listeners.DSCapturePhotoListener
import com.dalvoza.androidsdk.offline.ui.activities.OfflineSigningActivity
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.PostSigningActivity
import com.dalvoza.androidsdk.ui.activities.UseOfflineEnvelopeActivity
import com.dalvoza.androidsdk.util.SyncStatus
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.StandInUser
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** Offline signing of a cached template or envelope, through the offline signing component's stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfflineSigningTest {

    /**
     * Getters, so each use takes the delegate from the DocuSign instance TestSdk has set up for
     * the current test.
     */
    private val templates get() = DocuSign.getInstance().templateDelegate
    private val signing get() = DocuSign.getInstance().signingDelegate

    @After
    fun tearDown() {
        // Cleared so a connector set in one test receives no events in the next.
        DSMSDKConnector.offlineSigningConnector = null
        TestSdk.stop()
    }

    @Test
    fun useTemplateOfflineShowsTheRecipientsScreenThenTheUserSigns() {
        val templateId = cachedTemplate(TestSdk.loggedIn())
        val using = Heard()

        templates.useTemplateOffline(host(), templateId, null, using)
        val screen = opened(UseOfflineEnvelopeActivity::class.java)
        val sign = screen.findViewById<Button>(R.id.bottom_toolbar_action)
        // The click waits until the bottom action shows the sign label, so it reaches the button
        // in that state.
        TestSdk.awaitMain { sign.text == screen.getString(R.string.ds_use_template_sign) }
        sign.performClick()
        signedOffline()

        // The flow's onComplete gives the new local envelope id, which is then read back from the
        // cache.
        val envelope = cached(using.await("onComplete")[0] as String)
        assertEquals(SyncStatus.PENDING, envelope.syncStatus)
        val signer = envelope.recipients!!.single()
        assertEquals(true, signer.signedOffline)
        assertNotNull(signer.tabs!!.single().value)
    }

    @Test
    fun useTemplateOfflineWithDefaultsAndAnInsertedPdfSignsWithoutTheRecipientsScreen() {
        val user = TestSdk.loggedIn()
        val templateId = cachedTemplate(user)
        // With the recipients screen hidden, the flow goes straight to the signing screens that
        // signedOffline opens.
        hideRecipientsScreen()
        val terms = File(context.filesDir, "terms.pdf").apply { writeBytes(StandInPdf.pdf("Terms")) }
        val using = Heard()

        // The terms PDF is inserted at BEGINNING, so it comes back first as AttachDocument, ahead
        // of the template's Contract. The defaults' title becomes the envelope name.
        templates.useTemplateOffline(host(), templateId, defaults(user.name to user.email), terms.toURI(),
            DSDocumentInsertAtPosition.BEGINNING, using)
        signedOffline()

        val envelope = cached(using.await("onComplete")[0] as String)
        assertEquals("Lot 42", envelope.envelopeName)
        assertEquals(listOf("AttachDocument", "Contract"), envelope.documents!!.map { it.name })
        assertEquals(SyncStatus.PENDING, envelope.syncStatus)
    }

    @Test
    fun anEnvelopeNobodySignsOnThisDeviceGoesStraightToSync() {
        val templateId = cachedTemplate(TestSdk.loggedIn())
        hideRecipientsScreen()

        // The only signer is someone other than the user, so onComplete arrives with no screen
        // started, as the last assert checks.
        val envelopeId = heard("onComplete") {
            templates.useTemplateOffline(host(), templateId, defaults("Bob Seller" to "bob@example.com"), it)
        }[0] as String

        assertEquals(SyncStatus.PENDING, cached(envelopeId).syncStatus)
        assertEquals("Bob Seller", cached(envelopeId).recipients!!.single().signerName)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }

    @Test
    fun signOfflineSignsACachedEnvelopeForItsCurrentSignerAndTellsTheConnector() {
        val user = TestSdk.loggedIn()
        val events = mutableListOf<DSMOfflineEvent>()
        // Collects the connector's events in the order the SDK sends them.
        DSMSDKConnector.offlineSigningConnector = object : DSMOfflineSigningConnector {
            override fun onEvent(offlineEvent: DSMOfflineEvent) { events += offlineEvent }
        }
        val envelope = composed(user.name to user.email)
        heard("onSuccess") { envelopes.composeAndSendEnvelope(envelope, it) }
        val signed = Heard()

        signing.signOffline(host(), envelope.envelopeId, signed)
        signedOffline()

        assertEquals(listOf(envelope.envelopeId), signed.await("onSuccess"))
        // The envelope has one signer, so one start and finish pair is followed by the all-signers
        // event.
        assertEquals(listOf(DSMOfflineEvent.OnStartSigning::class, DSMOfflineEvent.OnFinishSigning::class,
            DSMOfflineEvent.OnAllSignersFinishedSigning::class), events.map { it::class })
        val cached = cached(envelope.envelopeId)
        assertEquals(SyncStatus.PENDING, cached.syncStatus)
        assertEquals(true, cached.recipients!!.single().signedOffline)
    }

    @Test
    fun useTemplateOfflineWithPhotoTakesThePhotoBeforeSigning() {
        val user = TestSdk.loggedIn()
        val templateId = cachedTemplate(user)
        hideRecipientsScreen()
        // Both photo settings are turned on, the offline photo option and the app's own capture
        // handling; with either off, the photo calls fail, as the last test shows.
        DocuSign.getInstance().customSettingsDelegate.enableSignWithPhotoOfflineSigning(context, true)
        DocuSign.getInstance().customSettingsDelegate.setHandleSignWithPhotoCapture(context, true)
        val photo = File(context.filesDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val using = Heard()

        templates.useTemplateOfflineWithPhoto(host(), templateId, defaults(user.name to user.email), using)
        // Once the signing screen opens, the SDK asks for the photo through onCapturePhotoStart,
        // and the test answers with the 4 by 4 PNG written above.
        opened(OfflineSigningActivity::class.java)
        (using.await("onCapturePhotoStart")[0] as DSCapturePhotoListener).onCapturePhotoSuccess(Uri.fromFile(photo))
        opened(PostSigningActivity::class.java)
        val envelopeId = using.await("onComplete")[0] as String

        assertNotNull(cached(envelopeId).recipients!!.single().signWithPhotoImage)
        // The sync's second argument is the server envelope id, used to check that the photo
        // reached the server's recipient.
        val serverId = heard("onSuccess") { envelopes.syncEnvelope(envelopeId, true, it) }[1] as String
        assertNotNull(TestSdk.server.envelope(serverId).recipients.single().photo)
    }

    @Test
    fun offlineSigningKeepsToTheAccountAndPhotoSettingsAndTheTemplate() {
        val user = TestSdk.loggedIn()
        val templateId = cachedTemplate(user)
        val envelope = composed(user.name to user.email)
        heard("onSuccess") { envelopes.composeAndSendEnvelope(envelope, it) }
        // Keeps the message up to the first ". Use", so a message of the form "A. Use B" compares
        // as "A".
        fun error(call: (Heard) -> Unit) = (heard("onError", call)[0] as DSException).message!!.substringBefore(". Use")
        val signOffline = { it: Heard -> signing.signOffline(host(), envelope.envelopeId, it) }
        val signWithPhoto = { it: Heard -> signing.signOfflineWithPhoto(host(), envelope.envelopeId, it) }
        val useTemplate = { it: Heard -> templates.useTemplateOffline(host(), templateId, null, it) }
        val useWithPhoto = { it: Heard -> templates.useTemplateOfflineWithPhoto(host(), templateId, null, it) }
        val settings = DocuSign.getInstance().customSettingsDelegate

        // distinct() leaves one element only when both calls fail with the same message; here both
        // photo calls fail while the photo setting is off.
        assertEquals(listOf("Sign with Photo setting is not enabled"), listOf(signWithPhoto, useWithPhoto).map(::error).distinct())
        settings.enableSignWithPhotoOfflineSigning(context, true)
        assertEquals(listOf("Sign with Photo Capture implementation is not enabled"),
            listOf(signWithPhoto, useWithPhoto).map(::error).distinct())
        // Once the app handles photo capture itself, the calls without a photo are refused
        // instead.
        settings.setHandleSignWithPhotoCapture(context, true)
        assertEquals(listOf("Sign with Photo Capture implementation is enabled"),
            listOf(signOffline, useTemplate).map(::error).distinct())
        // The account's offline permission is checked through the photo call, since both photo
        // settings are now on.
        DSISharedPreferences(context).allowOfflineSigning = false
        assertEquals("User Account does not allow offline usage.", error(signWithPhoto))

        // A default for role Seller matches no role of the one-role template, and two defaults for
        // the single Buyer role are too many.
        assertEquals(listOf("NO_MATCH_ON_RECIPIENT_ROLE_NAME : Error in Envelope Defaults",
            "TOO_MANY_RECIPIENTS : Error in Envelope Defaults"),
            listOf(defaults("Bob Seller" to "bob@example.com", role = "Seller"),
                DSEnvelopeDefaults(defaults("Bob Seller" to "bob@example.com").recipientDefaults!! +
                    defaults(user.name to user.email).recipientDefaults!!)
            ).map { d -> error { templates.useTemplateOfflineWithPhoto(host(), templateId, d, it) } })
    }

    /** A template on the server with one signer role, "Buyer", for [user], cached for offline use. */
    private fun cachedTemplate(user: StandInUser): String {
        // One Buyer role carrying the user's name and email and one signHere tab, so the cached
        // template's only signer is the user.
        val templateId = TestSdk.server.addTemplate(user.accounts[0].accountId, TemplateSpec("Purchase",
            listOf(DocumentSpec("Contract", StandInPdf.pdf("Contract"))),
            listOf(RoleSpec("Buyer", name = user.name, email = user.email, tabs = listOf(TabSpec("signHere"))))))
        // 1 shl 20 is 1,048,576, used as the total, free and available block counts of the data
        // folder.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 20, 1 shl 20) // 4 GiB free
        // The call is awaited to onComplete, so the template is in the cache before the test uses
        // it offline.
        heard("onComplete") { templates.cacheTemplate(templateId, it) }
        return templateId
    }

    /**
     * One recipient default that picks the template's role by ROLE_NAME, with the signer's name
     * and email, and the title Lot 42 that later becomes the envelope name.
     */
    private fun defaults(signer: Pair<String, String>, role: String = "Buyer") = DSEnvelopeDefaults(
        listOf(DSRecipientDefault(signer.second, signer.first, null, null, null, role,
            DSEnvelopeDefaultsUniqueRecipientSelectorType.ROLE_NAME)),
        envelopeTitle = "Lot 42")

    private fun hideRecipientsScreen() {
        // The custom settings are replaced by an object built with only this option set.
        DocuSign.getInstance().customSettingsDelegate.customSettings =
            DSCustomSettings.Builder().setDisplayTemplateRecipientsScreen(context, false).build()
    }
}
