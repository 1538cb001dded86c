/*
 * Tests online signing of an envelope the logged-in user sent to the server. signOnline builds the
 * envelope, keeps the host activity and starts the delegate. Each test then wraps the started
 * OnlineSigningActivity in Page to feed it page events: loaded, send for page messages, answer for
 * script replies and navigate for redirects. lastScript shows which DSSigning call the app made
 * back into the page. Dialogs raised by page messages are found by tag and clicked. Each test ends
 * by comparing what Events heard, and sometimes the server's envelope state, after the activity
 * finishes.
 */
package com.dalvoza.androidsdk.signing

import android.app.Activity
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.signing.SigningFixture.Events
import com.dalvoza.androidsdk.signing.SigningFixture.Page
import com.dalvoza.androidsdk.signing.SigningFixture.click
import com.dalvoza.androidsdk.signing.SigningFixture.dialog
import com.dalvoza.androidsdk.signing.SigningFixture.drawStroke
import com.dalvoza.androidsdk.signing.SigningFixture.host
import com.dalvoza.androidsdk.signing.SigningFixture.sentEnvelope
import com.dalvoza.androidsdk.signing.SigningFixture.signer
import com.dalvoza.androidsdk.signing.SigningFixture.startedActivity
import com.dalvoza.androidsdk.signing.SigningFixture.startedIntent
import com.dalvoza.androidsdk.signing.SigningFixture.idle
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.ConsumerDisclosureActivity
import com.dalvoza.androidsdk.ui.activities.OnlineSigningActivity
import com.dalvoza.androidsdk.ui.activities.PostSigningActivity
import com.dalvoza.androidsdk.ui.fragments.DeclineToSignDialogFragment
import com.dalvoza.androidsdk.ui.fragments.DrawSignatureFragment
import com.dalvoza.androidsdk.ui.fragments.GenericConfirmationDialogFragment
import com.dalvoza.androidsdk.ui.fragments.PrivateMessageDialogFragment
import com.dalvoza.androidsdk.ui.fragments.SignersListFragment
import com.dalvoza.standin.RecipientKind
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInUser
import com.dalvoza.standin.TabSpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Online signing of a server envelope, from DSSigningDelegate.signOnline to what the listener hears. */
@RunWith(RobolectricTestRunner::class)
class OnlineSigningTest {
    private val events = Events()
    /** The page's answer to getConsumerDisclosure. */
    private val disclosure = "{\"senderName\":\"Ann Buyer\",\"senderCompany\":\"Acme Homes\"," +
        "\"esignAgreement\":\"<p>Sign electronically</p>\",\"accountEsignId\":\"1\"}"
    /**
     * Set by signOnline, so every test calls signOnline before using host.
     */
    private lateinit var host: Activity

    @After
    fun tearDown() = TestSdk.stop()

    /**
     * By default the envelope has one signer from signer(). Tests pass other roles and use the
     * user argument where a role must name the logged-in user.
     */
    private fun signOnline(roles: (StandInUser) -> List<RoleSpec> = { listOf(signer()) }): String {
        val user = TestSdk.loggedIn()
        val envelopeId = sentEnvelope(user, roles(user))
        host = host()
        DocuSign.getInstance().signingDelegate.signOnline(host, envelopeId, events)
        return envelopeId
    }

    /**
     * Gives the started screen as a page that has loaded and reported progressFinished, the state
     * most tests begin from.
     */
    private fun openPage(): Page = Page(startedActivity(host, OnlineSigningActivity::class.java)).apply { loaded(); send("progressFinished") }

    @Test
    fun signOnlineOpensTheRecipientViewAndFinishes() {
        val envelopeId = signOnline()

        val page = Page(startedActivity(host, OnlineSigningActivity::class.java))
        assertTrue(page.url, page.url.startsWith("${TestSdk.server.address}/signing/$envelopeId/1?"))
        // Online signing adds platform=android, which the captive URL leaves out.
        assertTrue(page.url, page.url.contains("&platform=android&version=1&locale="))
        page.loaded()
        // The page reports that signing can finish before it navigates to the completion URL.
        page.send("canFinishChanged", "{\"canFinish\":true}")
        page.navigate(TestSdk.server.completeSigning(envelopeId, "1")!!)

        TestSdk.awaitMain { page.activity.isFinishing }
        assertEquals(listOf("start", "recipientSuccess 1", "success"), events.heard)
        assertEquals("completed", TestSdk.server.envelope(envelopeId).status)
    }

    @Test
    fun aDeclineAskedForByThePageGoesThroughTheDeclineDialog() {
        val envelopeId = signOnline()
        val page = openPage()

        // A reason is required and consent withdrawal is not offered, so the script sent on
        // confirm has consentWithdrawn false.
        page.send("declineRequested", "{\"canUseOwnReason\":true,\"reasonIsRequired\":true," +
            "\"canWithdrawConsent\":false,\"reasonChoices\":[\"Wrong price\",\"Other\"]}")
        val dialog = page.activity.supportFragmentManager.dialog(DeclineToSignDialogFragment.TAG)
        val reasons = dialog.findViewById<ListView>(R.id.decline_reason_choices)
        // Picks Wrong price, the first choice.
        reasons.performItemClick(reasons.adapter.getView(1, null, reasons), 1, 0) // row 0 is the header
        click(dialog.findViewById(R.id.confirm_btn))
        // Confirming only passes the reason to the page; the server-side decline comes from the
        // navigation that follows.
        assertEquals("DSSigning.decline({\"reason\":\"Wrong price\",\"consentWithdrawn\":false})", page.lastScript)
        page.navigate(TestSdk.server.declineSigning(envelopeId, "1", "Wrong price")!!)

        TestSdk.awaitMain { page.activity.isFinishing }
        // A decline ends as recipientError and an overall error, never a success.
        assertEquals(listOf("start", "recipientError 1", "error Signing session is declined"), events.heard)
    }

    @Test
    fun theDeclineAndConsentDialogsStillCloseOnceTheScreenIsRecreated() {
        signOnline()
        // Built with buildActivity so the test can recreate it; the intent is the one signOnline
        // started.
        val screen = Robolectric.buildActivity(OnlineSigningActivity::class.java, startedIntent(host, OnlineSigningActivity::class.java)).setup()
        Page(screen.get()).apply { loaded(); send("progressFinished") }.send("declineRequested",
            "{\"canUseOwnReason\":true,\"reasonIsRequired\":true,\"canWithdrawConsent\":false,\"reasonChoices\":[]}")
        screen.get().supportFragmentManager.dialog(DeclineToSignDialogFragment.TAG)
        // After recreation the dialog is looked up on the new activity, and its cancel button must
        // still dismiss it.
        screen.recreate()
        click(screen.get().supportFragmentManager.dialog(DeclineToSignDialogFragment.TAG).findViewById(R.id.cancel_btn))
        assertNull(screen.get().supportFragmentManager.findFragmentByTag(DeclineToSignDialogFragment.TAG))

        val page = Page(screen.get()).apply { loaded(); send("progressFinished"); send("acceptConsumerDisclosureRequested") }
        // The consent dialog appears only after the page answers getConsumerDisclosure with the
        // disclosure JSON.
        page.answer("DSSigning.getConsumerDisclosure()", disclosure)
        screen.get().supportFragmentManager.dialog("ConfirmSignerDialogFragment")
        screen.recreate()
        val beginSigning = screen.get().supportFragmentManager.dialog("ConfirmSignerDialogFragment")
            .findViewById<View>(R.id.ds_confirm_signer_begin_signing_button)
        TestSdk.awaitMain { beginSigning.hasOnClickListeners() } // once the recipient has loaded
        click(beginSigning)
        // No dialog fragment may remain after both dialogs are closed on recreated screens.
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is DialogFragment })
    }

    @Test
    fun backDiscardsTheSigningAsACancel() {
        signOnline()
        val page = openPage()

        // Back asks for confirmation; accepting sends DSSigning.exit, and the listener hears
        // cancel for recipient 1 rather than an error.
        page.activity.onBackPressed()
        val discard = page.activity.supportFragmentManager.dialog(GenericConfirmationDialogFragment.TAG)
        click((discard as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

        assertEquals("DSSigning.exit()", page.lastScript)
        TestSdk.awaitMain { page.activity.isFinishing }
        assertEquals(listOf("start", "cancel 1"), events.heard)
    }

    @Test
    fun theSessionDialogKeepsTheSessionOrEndsItOnBack() {
        signOnline()
        val page = openPage()
        // The session dialog is looked up in the signing fragment's child fragment manager, unlike
        // the other dialogs, which live in the activity's.
        val dialogs = page.fragment.childFragmentManager

        page.send("sessionAboutToEnd")
        // The positive button keeps the session: continueSigning is sent and no new event is
        // heard.
        click((dialogs.dialog(GenericConfirmationDialogFragment.TAG) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("DSSigning.continueSigning()", page.lastScript)
        assertEquals(listOf("start"), events.heard)
        page.send("sessionAboutToEnd")
        // Back on the second session dialog ends the session instead, reported as recipientError 1
        // and a session expired error.
        dialogs.dialog(GenericConfirmationDialogFragment.TAG).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()

        TestSdk.awaitMain { page.activity.isFinishing }
        assertEquals(listOf("start", "recipientError 1", "error Signing session is expired"), events.heard)
    }

    @Test
    fun severalSignersAreChosenFromTheSignersListAndSignedInTurn() {
        // The second signer is a copy with role Co-buyer, giving recipients 1 and 2.
        val envelopeId = signOnline { listOf(signer(), signer().copy(roleName = "Co-buyer")) }
        val activity = startedActivity(host, OnlineSigningActivity::class.java)

        // The signers list shows one row per signer; the wait lasts until both rows are laid out.
        TestSdk.awaitMain { activity.supportFragmentManager.findFragmentByTag(SignersListFragment.TAG)?.view
            ?.findViewById<RecyclerView>(R.id.ds_offline_signing_signers_recycler_view)?.childCount == 2 }
        val signers = activity.findViewById<RecyclerView>(R.id.ds_offline_signing_signers_recycler_view)
        // The first row opens recipient 1; after it completes, the same activity loads recipient
        // 2's URL.
        click(signers.getChildAt(0).findViewById<View>(R.id.ds_template_recipient_item_layout))
        Page(activity).run { loaded(); navigate(TestSdk.server.completeSigning(envelopeId, "1")!!) }
        val second = Page(activity)
        assertTrue(second.url, second.url.contains("/signing/$envelopeId/2?"))
        second.loaded()
        second.navigate(TestSdk.server.completeSigning(envelopeId, "2")!!)

        TestSdk.awaitMain { activity.isFinishing }
        // Each recipient reports success in turn, followed by one overall success.
        assertEquals(listOf("start", "recipientSuccess 1", "recipientSuccess 2", "success"), events.heard)
    }

    @Test
    fun theSignerConfirmsTheConsumerDisclosureAndReadsThePrivateMessage() {
        // A five-line private message, long enough for the confirm dialog to offer read more.
        val note = "Please sign before Friday.\n".repeat(5)
        signOnline { listOf(signer(note = note)) }
        val page = openPage()

        page.send("acceptConsumerDisclosureRequested")
        page.answer("DSSigning.getConsumerDisclosure()", disclosure)
        val confirm = page.activity.supportFragmentManager.dialog("ConfirmSignerDialogFragment")
        val readMore = confirm.findViewById<TextView>(R.id.ds_consumer_disclosure_private_message_read_more_text_view)
        TestSdk.awaitMain { readMore.visibility == View.VISIBLE }
        // The agree statement includes the senderCompany from the disclosure JSON.
        assertTrue(confirm.findViewById<TextView>(R.id.ds_confirm_signer_agree_statement_text_view).text.contains("Acme Homes"))
        click(readMore)
        val message = page.activity.supportFragmentManager.dialog(PrivateMessageDialogFragment.TAG)
        assertEquals(note, message.findViewById<TextView>(R.id.ds_private_message_text_view).text.toString())
        // Back closes the message dialog while the confirm dialog stays open for the next clicks.
        page.activity.onBackPressed()
        click(confirm.findViewById(R.id.confirm_signer_consumer_disclosure_text_view))
        // The disclosure link opens ConsumerDisclosureActivity with the esignAgreement HTML as an
        // extra.
        assertEquals("<p>Sign electronically</p>", startedIntent(page.activity, ConsumerDisclosureActivity::class.java)
            .getStringExtra(ConsumerDisclosureActivity.EXTRA_AGREEMENT_TEXT))
        click(confirm.findViewById(R.id.ds_confirm_signer_begin_signing_button))

        // Begin signing tells the page the disclosure was accepted and closes every dialog.
        assertEquals("DSSigning.setConsumerDisclosureAccepted(true)", page.lastScript)
        assertTrue(page.activity.supportFragmentManager.fragments.none { it is DialogFragment })
    }

    @Test
    fun anInPersonSignerFinishesOnThePostSigningScreen() {
        // The in-person signer is hosted by the logged-in user and has one signHere tab; after
        // signing, PostSigningActivity is started first.
        val envelopeId = signOnline { listOf(RoleSpec("Guest", RecipientKind.IN_PERSON_SIGNER, "Bob Guest", "bob@example.com",
            hostName = it.name, hostEmail = it.email, tabs = listOf(TabSpec("signHere")))) }
        val page = openPage()

        page.navigate(TestSdk.server.completeSigning(envelopeId, "1")!!)
        val intent = startedIntent(page.activity, PostSigningActivity::class.java)
        // The post-signing screen is built from the started intent, and its result after done is
        // fed back to the signing screen, which only then finishes.
        val post = Robolectric.buildActivity(PostSigningActivity::class.java, intent).setup().get()
        TestSdk.awaitMain { post.findViewById<TextView>(R.id.action_text).text == post.getString(R.string.ds_signing_finished_signing) }
        shadowOf(post).clickMenuItem(R.id.action_done)
        shadowOf(page.activity).receiveResult(intent, shadowOf(post).resultCode, shadowOf(post).resultIntent)

        TestSdk.awaitMain { page.activity.isFinishing }
        assertEquals(listOf("start", "recipientSuccess 1", "success"), events.heard)
    }

    @Test
    fun aSignatureDrawnForThePageIsAdoptedThroughTheRestApi() {
        val envelopeId = signOnline()
        val page = openPage()

        page.send("adoptSignatureRequested")
        // The page describes a 90 by 30 SignHere tab at the origin, which opens
        // DrawSignatureFragment.
        page.answer("DSSigning.getAdoptSignatureTabDetails()", "{\"type\":\"SignHere\",\"left\":0,\"top\":0,\"width\":90,\"height\":30}")
        val draw = page.activity.supportFragmentManager.dialog(DrawSignatureFragment.TAG)
        drawStroke(draw.findViewById(R.id.draw_signature_view))
        click(draw.findViewById(R.id.adopt_signature_view))
        // Answers the UI version query made after adopt.
        page.answer("DSSigning.getUiVersion()", "\"1\"")

        // Once the page receives the new signature guid, the server recipient must already hold a
        // signature image.
        TestSdk.awaitMain { page.lastScript.startsWith("DSSigning.adoptSignature({ signatureGuid: '") }
        assertTrue(TestSdk.server.envelope(envelopeId).recipients[0].signatureImage != null)
    }

    @Test
    fun anEnvelopeTheUserCannotSignIsReported() {
        // The only signer is someone other than the user, so the delegate reports an error and
        // starts no screen.
        signOnline { listOf(signer("Carl Other", "carl@example.com")) }

        TestSdk.awaitMain { events.heard.isNotEmpty() }
        assertEquals(listOf("error Cannot Sign with the recipients"), events.heard)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun aRecipientViewTheServerRefusesEndsTheScreenWithAnError() {
        val envelopeId = signOnline()
        // The decline happens only after the signing screen has started, so the recipient view it
        // then requests is refused.
        TestSdk.awaitMain { shadowOf(host).peekNextStartedActivity() != null }
        TestSdk.server.declineSigning(envelopeId, "1")

        val activity = startedActivity(host, OnlineSigningActivity::class.java)
        TestSdk.awaitMain { events.heard.size == 2 }
        // The second event must be an error, whatever its text, and the screen must be finishing.
        assertTrue(events.heard.toString(), events.heard[1].startsWith("error ") && activity.isFinishing)
    }
}
