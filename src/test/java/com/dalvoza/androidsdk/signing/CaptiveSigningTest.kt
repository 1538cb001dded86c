package com.dalvoza.androidsdk.signing

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.R
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.signing.SigningFixture.Events
import com.dalvoza.androidsdk.signing.SigningFixture.Page
import com.dalvoza.androidsdk.signing.SigningFixture.host
import com.dalvoza.androidsdk.signing.SigningFixture.sentEnvelope
import com.dalvoza.androidsdk.signing.SigningFixture.signer
import com.dalvoza.androidsdk.signing.SigningFixture.startedActivity
import com.dalvoza.androidsdk.ui.activities.CaptiveSigningActivity
import com.dalvoza.standin.StandInUser
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J20: captive signing, by the recipient's clientUserId and by a signing URL obtained elsewhere. */
@RunWith(RobolectricTestRunner::class)
class CaptiveSigningTest {
    private val events = Events()

    @After
    fun tearDown() = TestSdk.stop()

    private fun embeddedEnvelope(user: StandInUser) =
        sentEnvelope(user, listOf(signer("Bob Guest", "bob@example.com")), mapOf("Buyer 1" to "guest-7"))

    @Test
    fun captiveSigningByClientUserIdOpensTheInSessionView() {
        val envelopeId = embeddedEnvelope(TestSdk.loggedIn())
        val host = host()
        DocuSign.getInstance().signingDelegate.launchCaptiveSigning(host, envelopeId, "guest-7", events)

        val page = Page(startedActivity(host, CaptiveSigningActivity::class.java))
        assertTrue(page.url, page.url.startsWith("${TestSdk.server.address}/signing/$envelopeId/1?"))
        assertTrue(page.url, page.url.contains("&version=1&insession=1&locale=") && !page.url.contains("platform"))
        page.loaded()
        page.navigate(TestSdk.server.completeSigning(envelopeId, "1")!!)

        TestSdk.awaitMain { page.activity.isFinishing }
        assertEquals(listOf("start", "recipientSuccess 1", "success"), events.heard)
    }

    @Test
    fun captiveSigningWithASigningUrlNeedsNoFetch() {
        val user = TestSdk.loggedIn()
        val envelopeId = embeddedEnvelope(user)
        val url = recipientView(user, envelopeId, "1", "guest-7", "https://app.example/done")
        val host = host()
        DocuSign.getInstance().signingDelegate.launchCaptiveSigning(host, url, envelopeId, "1", events)

        val page = Page(startedActivity(host, CaptiveSigningActivity::class.java))
        assertEquals("$url&version=1&insession=1&locale=en", page.url)
        page.loaded()
        page.navigate(TestSdk.server.completeSigning(envelopeId, "1")!!)

        TestSdk.awaitMain { page.activity.isFinishing }
        assertEquals(listOf("recipientSuccess ", "success"), events.heard)
    }

    @Test
    fun captiveSigningChecksTheRecipient() {
        val envelopeId = embeddedEnvelope(TestSdk.loggedIn())
        val host = host()
        val signing = DocuSign.getInstance().signingDelegate

        signing.launchCaptiveSigning(host, envelopeId, "", events)
        signing.launchCaptiveSigning(host, envelopeId, "guest-8", events)

        TestSdk.awaitMain { events.heard.size == 2 }
        assertEquals(listOf("error " + host.getString(R.string.ds_error_recipient_client_user_id_empty),
            "error " + host.getString(R.string.ds_error_no_captive_signing_recipients)), events.heard)
        assertFalse(org.robolectric.Shadows.shadowOf(host).peekNextStartedActivity() != null)
    }

    /** What an app's server does to get a signing URL: POST views/recipient. */
    private fun recipientView(user: StandInUser, envelopeId: String, recipientId: String, clientUserId: String, returnUrl: String): String {
        val body = Gson().toJson(mapOf("recipientId" to recipientId, "clientUserId" to clientUserId,
            "authenticationMethod" to "None", "returnUrl" to returnUrl))
        val response = OkHttpClient().newCall(Request.Builder()
            .url("${TestSdk.server.address}/restapi/v2.1/accounts/${user.accounts[0].accountId}/envelopes/$envelopeId/views/recipient")
            .header("Authorization", "Bearer ${TestSdk.server.issueAccessToken(user.userId)}")
            .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute()
        return Gson().fromJson(response.body()!!.string(), JsonObject::class.java).get("url").asString
    }
}
