package com.dalvoza.androidsdk.envelopes

import android.app.Activity
import android.content.Context
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.offline.ui.activities.OfflineSigningActivity
import com.dalvoza.androidsdk.ui.activities.PostSigningActivity
import com.dalvoza.standin.StandInPdf
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/** What the envelope tests share: envelopes to compose, listeners to wait on, and the screens the SDK starts. */
object Kit {
    val envelopes get() = DocuSign.getInstance().envelopeDelegate
    val context: Context get() = DocuSign.getInstance().applicationContext

    /** An envelope with one PDF and, for each (name, email) in routing order, a signer with a signature tab. */
    fun composed(vararg signers: Pair<String, String>): DSEnvelope {
        val pdf = File(context.filesDir, "${UUID.randomUUID()}.pdf").apply { writeBytes(StandInPdf.pdf("Contract")) }
        return DSEnvelope.Builder()
            .envelopeName("Purchase")
            .document(DSDocument.Builder().documentId("1").name("Contract").uri(pdf.toURI().toString()).build())
            .recipients(signers.mapIndexed { i, (name, email) ->
                DSEnvelopeRecipient.Builder().recipientId("${i + 1}").routingOrder(i + 1).type(DSRecipientType.SIGNER)
                    .signerName(name).signerEmail(email)
                    .tab(DSTab.Builder().documentId("1").recipientId("${i + 1}").pageNumber(1).type(DSTabType.SIGNATURE)
                        .xPosition(100).yPosition(100).build())
                    .build()
            })
            .build()
    }

    /** Calls [call] with a new [Heard] and returns the arguments of its callback [name]. */
    fun heard(name: String, call: (Heard) -> Unit): List<Any?> = Heard().also(call).await(name)

    fun cached(envelopeId: String) = heard("onComplete") { envelopes.getCachedEnvelope(envelopeId, true, it) }[0] as DSEnvelope

    /** An envelope on the server, composed here for [signers] (the first one not the user) and synced. */
    fun onServer(vararg signers: Pair<String, String>): String {
        val envelope = composed(*signers)
        heard("onSuccess") { envelopes.composeAndSendEnvelope(envelope, it) }
        return heard("onSuccess") { envelopes.syncEnvelope(envelope.envelopeId, true, it) }[1] as String
    }

    /** An app's own screen, to start the SDK's screens from. */
    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Waits until the SDK starts a screen, checks that it is a [type], and opens it. */
    fun <T : Activity> opened(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        TestSdk.awaitMain { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The offline signing stand-in signs, and hands the envelope to the post-signing screen. */
    fun signedOffline() {
        opened(OfflineSigningActivity::class.java)
        opened(PostSigningActivity::class.java)
    }
}
