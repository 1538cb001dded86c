/*
 * Runs useTemplateOnline from a fresh host screen and drives the screens it starts. The recipients
 * screen either sends the envelope or opens online signing for the user's own role. A shared
 * listener records each callback as a line that includes the envelope id, so tests compare the
 * whole sequence of events. Started screens are taken from the application's shadow in the order
 * they were launched and built with Robolectric. A template with a tab type the device cannot
 * handle fails with no screen and no envelope.
 */
package com.dalvoza.androidsdk.templates

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSOnlineUseTemplateListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.OnlineSigningActivity
import com.dalvoza.androidsdk.ui.activities.UseOnlineEnvelopeActivity
import com.dalvoza.androidsdk.ui.fragments.EnvelopeRecipientDetailsDialogFragment
import com.dalvoza.androidsdk.ui.fragments.OnlineSigningFragment
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.StandInUser
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A template used online through the recipients screen, which sends the envelope or starts signing it. */
@RunWith(RobolectricTestRunner::class)
class UseTemplateOnlineTest {

    private lateinit var user: StandInUser
    /**
     * Each callback adds one line, so the tests can assert the exact order and the envelope ids.
     */
    private val events = mutableListOf<String>()
    private val listener = object : DSOnlineUseTemplateListener {
        override fun onStart(envelopeId: String) { events += "start $envelopeId" }
        override fun onComplete(envelopeId: String, onlySent: Boolean) { events += "complete $envelopeId onlySent=$onlySent" }
        override fun onCancel(envelopeId: String, recipientId: String) { events += "cancel $envelopeId $recipientId" }
        override fun onError(envelopeId: String?, exception: DSTemplateException) { events += "error $envelopeId ${exception.message}" }
        override fun onRecipientSigningSuccess(envelopeId: String, recipientId: String) { events += "signed $envelopeId $recipientId" }
        override fun onRecipientSigningError(envelopeId: String, recipientId: String, exception: DSTemplateException) {
            events += "signing error $envelopeId $recipientId ${exception.message}"
        }
    }

    @Before
    fun setUp() { user = TestSdk.loggedIn() }

    @After
    fun tearDown() = TestSdk.stop()

    /**
     * The template has one "Contract" document and a single role named role with the given tabs.
     */
    private fun addTemplate(vararg tabs: TabSpec, role: String) = TestSdk.server.addTemplate(user.accounts[0].accountId,
        TemplateSpec("Purchase", listOf(DocumentSpec("Contract", StandInPdf.pdf("contract"))), listOf(RoleSpec(role, tabs = tabs.toList()))))

    /** As an app does, from one of its screens. */
    private fun useTemplateOnline(templateId: String) = DocuSign.getInstance().templateDelegate.useTemplateOnline(
        Robolectric.buildActivity(Activity::class.java).setup().get(), templateId, null, listener)

    /**
     * Reads starts recorded on the application, so a launch from any screen counts. Each call
     * takes the next start in order and waits until one has been recorded.
     */
    private fun nextStartedActivity(): Intent {
        var intent: Intent? = null
        TestSdk.awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Builds the recipients screen from the intent that useTemplateOnline started.
     */
    private fun openRecipientsScreen(templateId: String): UseOnlineEnvelopeActivity {
        useTemplateOnline(templateId)
        return Robolectric.buildActivity(UseOnlineEnvelopeActivity::class.java, nextStartedActivity()).setup().get()
    }

    @Test
    fun theSenderFillsInTheRecipientAndSends() {
        val templateId = addTemplate(TabSpec("signHere"), role = "Seller")
        val screen = openRecipientsScreen(templateId)
        val button = screen.findViewById<Button>(R.id.bottom_toolbar_action)
        val row = screen.findViewById<RecyclerView>(R.id.ds_use_envelope_recipients_recycler_view).getChildAt(0)
        assertEquals("Seller", row.findViewById<TextView>(R.id.ds_template_recipient_signer_type_text_view).text)
        // Send stays disabled while the role has no name or email.
        assertFalse(button.isEnabled)

        // Tapping the row opens the recipient details dialog, which is found by type once it has a
        // view.
        row.findViewById<View>(R.id.ds_template_recipient_item_layout).performClick()
        var dialog: EnvelopeRecipientDetailsDialogFragment? = null
        TestSdk.awaitMain {
            dialog = screen.supportFragmentManager.fragments.filterIsInstance<EnvelopeRecipientDetailsDialogFragment>().firstOrNull()
            dialog?.view != null
        }
        dialog!!.requireView().apply {
            findViewById<EditText>(R.id.ds_recipient_details_signer_name_edit_text).setText("Sam Seller")
            findViewById<EditText>(R.id.ds_recipient_details_email_edit_text).setText("sam@example.com")
            findViewById<View>(R.id.ds_recipient_details_done_image_button).performClick()
        }
        // After the details are filled in and confirmed, the button reads Send and is enabled.
        assertEquals("Send" to true, button.text.toString() to button.isEnabled)
        button.performClick()
        TestSdk.awaitMain { events.isNotEmpty() }

        val envelope = TestSdk.server.envelopes().single()
        // A send with no signing reports only complete with onlySent=true; there is no start
        // event.
        assertEquals(listOf("complete ${envelope.envelopeId} onlySent=true"), events)
        assertEquals(templateId to "sent", envelope.templateId to envelope.status)
        assertEquals("Sam Seller" to "sam@example.com", envelope.recipient("1").let { it.name to it.email })
        // The recipients screen closes itself after sending.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theUserSignsTheirOwnRoleFromTheScreen() {
        // With a role named "Me", the button reads Sign and is enabled without any details being
        // entered.
        val screen = openRecipientsScreen(addTemplate(TabSpec("signHere"), role = "Me"))
        val button = screen.findViewById<Button>(R.id.bottom_toolbar_action)
        assertEquals("Sign" to true, button.text.toString() to button.isEnabled)

        button.performClick()
        // The envelope already exists on the server by the time the signing screen is built from
        // its intent.
        val signing = Robolectric.buildActivity(OnlineSigningActivity::class.java, nextStartedActivity()).setup().get()
        val envelope = TestSdk.server.envelopes().single()
        // The role is filled with the logged-in user's name and email.
        assertEquals(user.name to user.email, envelope.recipient("1").let { it.name to it.email })
        var page: OnlineSigningFragment? = null
        TestSdk.awaitMain {
            page = signing.supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG) as OnlineSigningFragment?
            page?.view != null
        }
        // "start" has arrived once the signing page has its view, and before any signing happens.
        assertEquals(listOf("start ${envelope.envelopeId}"), events)

        page!!.shouldOverrideUrlLoading(page!!.requireView().findViewById<WebView>(R.id.ds_online_signing_web_view),
            TestSdk.server.completeSigning(envelope.envelopeId, "1")!!)
        TestSdk.awaitMain { events.last().startsWith("complete") }

        val id = envelope.envelopeId
        // Signing reports start, then success for recipient 1, then complete with onlySent=false.
        assertEquals(listOf("start $id", "signed $id 1", "complete $id onlySent=false"), events)
    }

    @Test
    fun aTemplateThatCannotBeSignedOnTheDeviceIsReportedWithoutAScreen() {
        val templateId = addTemplate(TabSpec("signHere"), TabSpec("approve"), role = "Seller")

        useTemplateOnline(templateId)
        TestSdk.awaitMain { events.isNotEmpty() }

        // The error carries the template id where an envelope id would go, with a message naming
        // the approve tab.
        assertTrue(events.single(), events.single().startsWith("error $templateId Template Caching is not supported for approve"))
        // No screen was started and no envelope was created, so the check runs before anything is
        // sent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(TestSdk.server.envelopes().isEmpty())
    }
}
