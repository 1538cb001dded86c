/*
 * Tests captive signing for an envelope whose only signer carries a clientUserId. One test lets
 * the SDK find the recipient by clientUserId. Another passes a signing URL the test obtained
 * itself through the REST views/recipient call. Both launch CaptiveSigningActivity from a host
 * activity and check the URL the page opened. They then simulate the page loading and navigating
 * to the server's completion URL, after which the activity finishes and Events holds the
 * callbacks. The last test checks that an empty or unknown clientUserId is reported through
 * onError and starts no activity.
 */
package com.dalvoza.androidsdk.signing

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.R
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.signing.SigningFixture.Events
import com.dalvoza.androidsdk.signing.SigningFixture.Page
import com.dalvoza.androidsdk.signing.SigningFixture.host
import com.dalvoza.androidsdk.signing.SigningFixture.restPost
import com.dalvoza.androidsdk.signing.SigningFixture.sentEnvelope
import com.dalvoza.androidsdk.signing.SigningFixture.signer
import com.dalvoza.androidsdk.signing.SigningFixture.startedActivity
import com.dalvoza.androidsdk.ui.activities.CaptiveSigningActivity
import com.dalvoza.standin.StandInUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Captive signing, by the recipient's clientUserId and by a signing URL obtained elsewhere. */
@RunWith(RobolectricTestRunner::class)
class CaptiveSigningTest {
    private val events = Events()

    @After
    fun tearDown() = TestSdk.stop()

    /**
     * The only signer is given role Buyer 1 with clientUserId guest-7, so the logged-in user is
     * not a signer here.
     */
    private fun embeddedEnvelope(user: StandInUser) =
        sentEnvelope(user, listOf(signer("Bob Guest", "bob@example.com")), mapOf("Buyer 1" to "guest-7"))

    @Test
    fun captiveSigningByClientUserIdOpensTheInSessionView() {
        val envelopeId = embeddedEnvelope(TestSdk.loggedIn())
        val host = host()
        DocuSign.getInstance().signingDelegate.launchCaptiveSigning(host, envelopeId, "guest-7", events)

        val page = Page(startedActivity(host, CaptiveSigningActivity::class.java))
        // The URL must point at recipient 1's signing page on the test server.
        assertTrue(page.url, page.url.startsWith("${TestSdk.server.address}/signing/$envelopeId/1?"))
        // Captive URLs carry insession=1 and no platform parameter, unlike the online signing URL.
        assertTrue(page.url, page.url.contains("&version=1&insession=1&locale=") && !page.url.contains("platform"))
        page.loaded()
        // completeSigning returns the URL the page is sent to after signing; navigating there ends
        // the session.
        page.navigate(TestSdk.server.completeSigning(envelopeId, "1")!!)

        TestSdk.awaitMain { page.activity.isFinishing }
        assertEquals(listOf("start", "recipientSuccess 1", "success"), events.heard)
    }

    @Test
    fun captiveSigningWithASigningUrlNeedsNoFetch() {
        val user = TestSdk.loggedIn()
        val envelopeId = embeddedEnvelope(user)
        // The server is asked directly for a recipient view with the same clientUserId, so the SDK
        // receives a ready URL.
        val url = restPost(user, "envelopes/$envelopeId/views/recipient", mapOf("recipientId" to "1",
            "clientUserId" to "guest-7", "authenticationMethod" to "None", "returnUrl" to "https://app.example/done"))
            .get("url").asString
        val host = host()
        DocuSign.getInstance().signingDelegate.launchCaptiveSigning(host, url, envelopeId, "1", events)

        val page = Page(startedActivity(host, CaptiveSigningActivity::class.java))
        // The given URL is used unchanged, with version, insession and locale appended; the locale
        // here is en.
        assertEquals("$url&version=1&insession=1&locale=en", page.url)
        page.loaded()
        page.navigate(TestSdk.server.completeSigning(envelopeId, "1")!!)

        TestSdk.awaitMain { page.activity.isFinishing }
        // Nothing is fetched, so no start is heard, and recipientSuccess carries an empty id.
        assertEquals(listOf("recipientSuccess ", "success"), events.heard)
    }

    @Test
    fun captiveSigningChecksTheRecipient() {
        val envelopeId = embeddedEnvelope(TestSdk.loggedIn())
        val host = host()
        val signing = DocuSign.getInstance().signingDelegate

        // An empty clientUserId and guest-8, which matches no recipient, must each produce one
        // onError.
        signing.launchCaptiveSigning(host, envelopeId, "", events)
        signing.launchCaptiveSigning(host, envelopeId, "guest-8", events)

        TestSdk.awaitMain { events.heard.size == 2 }
        // Each error text is the matching string resource, and no activity was started.
        assertEquals(listOf("error " + host.getString(R.string.ds_error_recipient_client_user_id_empty),
            "error " + host.getString(R.string.ds_error_no_captive_signing_recipients)), events.heard)
        assertNull(shadowOf(host).peekNextStartedActivity())
    }
}
