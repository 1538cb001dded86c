/*
 * Tests the drawing screen that the signing delegate opens for a signature or for initials. The
 * anonymous DSDrawListener appends everything it hears to heard, so a test can compare the whole
 * sequence. Adopting gives a bitmap and its DSSignatureType, cancelling gives "canceled", and an
 * error gives its text. The first test draws one stroke, which enables adopt, and checks the
 * bitmap's size and type. The second checks the initials title and disclosure text, then cancels.
 */
package com.dalvoza.androidsdk.signing

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.dsmodels.DSSignatureType
import com.dalvoza.androidsdk.listeners.DSDrawListener
import com.dalvoza.androidsdk.signing.SigningFixture.click
import com.dalvoza.androidsdk.signing.SigningFixture.drawStroke
import com.dalvoza.androidsdk.signing.SigningFixture.host
import com.dalvoza.androidsdk.signing.SigningFixture.startedActivity
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.DrawSignatureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drawing a signature or initials, from DSSigningDelegate.drawSignature/drawInitials to the DSDrawListener. */
@RunWith(RobolectricTestRunner::class)
class DrawSignatureTest {
    private val heard = mutableListOf<Any>()
    private val listener = object : DSDrawListener {
        // A finished drawing adds two entries, bitmap then type, which the tests read as heard[0]
        // and heard[1].
        override fun onFinishedDrawing(bitmap: Bitmap, typeDS: DSSignatureType) { heard += bitmap; heard += typeDS }
        override fun onDrawCanceled() { heard += "canceled" }
        override fun onError(error: String?) { heard += "error $error" }
    }

    @After
    fun tearDown() = TestSdk.stop()

    /**
     * Reads the toolbar title, which shows whether the screen was opened for a signature or for
     * initials.
     */
    private fun DrawSignatureActivity.title() = findViewById<TextView>(R.id.toolbar_title).text.toString()

    @Test
    fun aDrawnSignatureIsAdoptedAndHandedToTheListener() {
        TestSdk.loggedIn()
        val host = host()
        DocuSign.getInstance().signingDelegate.drawSignature(host, listener)

        val activity = startedActivity(host, DrawSignatureActivity::class.java)
        assertEquals(activity.getString(R.string.ds_draw_signature), activity.title())
        val adopt = activity.findViewById<View>(R.id.adopt_signature_view)
        // Adopt stays disabled until something is drawn.
        assertFalse(adopt.isEnabled)
        drawStroke(activity.findViewById(R.id.draw_signature_view))
        assertTrue(adopt.isEnabled)
        click(adopt)

        val bitmap = heard[0] as Bitmap
        // The size is checked only within a range, roughly 200 by 120, and the actual size is
        // shown in the failure message.
        assertTrue("${bitmap.width}x${bitmap.height}", bitmap.width in 190..210 && bitmap.height in 110..130)
        assertEquals(DSSignatureType.SIGNATURE, heard[1])
        // Adopting also finishes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawingInitialsCanBeCanceled() {
        TestSdk.loggedIn()
        val host = host()
        DocuSign.getInstance().signingDelegate.drawInitials(host, listener)

        val activity = startedActivity(host, DrawSignatureActivity::class.java)
        assertEquals(activity.getString(R.string.ds_draw_initials), activity.title())
        assertEquals(activity.getString(R.string.ds_adopt_initials_disclosure_statement),
            activity.findViewById<TextView>(R.id.adopt_signature_disclosure).text.toString())
        // Cancelling reports only "canceled", with no bitmap, and closes the screen.
        click(activity.findViewById(R.id.cancel_signature_view))

        assertEquals(listOf<Any>("canceled"), heard)
        assertTrue(activity.isFinishing)
    }
}
