/*
 * Checks under Robolectric that the consumer disclosure screen opens after the SDK is initialised
 * in debug mode, with its title in the toolbar and the agreement text from the intent extra shown
 * with its HTML markup removed.
 */
package com.dalvoza.androidsdk.ui

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.ui.activities.ConsumerDisclosureActivity
import com.dalvoza.androidsdk.util.DSMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The setup every SDK screen rests on: its manifest entry, theme, layout and branding. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {

    /**
     * JUnit runs this after each test, whether it passed or failed, so the SDK started in the test
     * is always stopped.
     */
    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun aScreenOpensWithItsThemeAndLayout() {
        val app = TestSdk.start()
        DocuSign.init(app, "integration-key", DSMode.DEBUG)
        val intent = Intent(app, ConsumerDisclosureActivity::class.java)
            .putExtra(ConsumerDisclosureActivity.EXTRA_AGREEMENT_TEXT, "<b>Agree</b> to sign electronically")

        // setup() takes the activity through create, start and resume, so the layout is inflated
        // before the views are looked up.
        val activity: AppCompatActivity = Robolectric.buildActivity(ConsumerDisclosureActivity::class.java, intent).setup().get()

        // The screen must not have finished itself while being set up.
        assertFalse(activity.isFinishing)
        assertEquals(activity.getString(R.string.ds_consumer_disclosure),
            activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // This passes only if the extra is rendered as HTML: the <b> tags in "<b>Agree</b> to sign
        // electronically" are dropped, leaving the plain text.
        assertEquals("Agree to sign electronically",
            activity.findViewById<TextView>(R.id.ds_consumer_disclosure_agreement_text_view).text.toString())
    }
}
