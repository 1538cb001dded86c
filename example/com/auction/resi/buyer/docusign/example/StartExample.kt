package com.auction.resi.buyer.docusign.example

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.auction.resi.buyer.docusign.DocuSignPackage
import com.dalvoza.androidsdk.core.util.DSMServerAddress
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.OnlineSigningActivity
import com.dalvoza.standin.AndroidKeyStoreStandIn
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.StandInServer
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (`mvn -B -Pexample verify`): does React Native's part for the module, and no more. Android is
 * Robolectric here, and the servers are the stand-ins on this machine. It makes the module through its package,
 * calls init and startFlow as JavaScript would, acts as the signing page when the signing screen opens, and
 * prints every DocuSignEvent.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val server = StandInServer().start()
        System.setProperty(DSMServerAddress.PROPERTY, server.address)
        AndroidKeyStoreStandIn.install()
        val buyer = server.addUser("Ann Buyer", "ann@example.com")
        val templateId = server.addTemplate(buyer.accounts[0].accountId, TemplateSpec("Purchase agreement",
            listOf(DocumentSpec("Agreement", StandInPdf.pdf("Purchase agreement"))),
            listOf(RoleSpec("Buyer", tabs = listOf(TabSpec("signHere"), TabSpec("text", label = "price"))),
                RoleSpec("Witness", routingOrder = 2, tabs = listOf(TabSpec("signHere"))))))

        // The React Native host: its Activity, its context, and the JavaScript side that receives the events
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val reactContext = ReactApplicationContext(activity).apply { onHostResume(activity) }
        var finished = false
        reactContext.setJavaScriptSide { _, _, args ->
            val event = (args[1] as ReadableMap).toHashMap()
            println("${args[0]}: $event")
            finished = finished || event.keys.any { it != "isHideLoading" }
        }
        val module = DocuSignPackage().createNativeModules(reactContext).single()

        // JavaScript: DocuSignModule.init(...), then DocuSignModule.startFlow(...)
        module.javaClass.getMethod("init", ReadableMap::class.java).invoke(module, JavaOnlyMap.of(
            "isEnvSettingProd", false, "integrationKey", "example-integration-key", "templateId", templateId))
        module.javaClass.getMethod("startFlow", ReadableMap::class.java).invoke(module, JavaOnlyMap.of(
            "template", JavaOnlyMap.of("price", "250000"),
            "recipients", JavaOnlyArray.of(
                JavaOnlyMap.of("recipientRoleName", "Buyer", "recipientName", buyer.name, "recipientEmail", buyer.email),
                JavaOnlyMap.of("recipientRoleName", "Witness", "recipientName", "Wes Witness", "recipientEmail", "wes@example.com")),
            "accessToken", server.issueAccessToken(buyer.userId), "expiresIn", 3600))

        // The signing page: once the signing screen shows it, the buyer signs and the page returns to the return URL
        val signingScreen = runUntil { shadowOf(activity.application).nextStartedActivity }
        val screen = Robolectric.buildActivity(OnlineSigningActivity::class.java, signingScreen).setup().get()
        val page = runUntil { screen.findViewById<WebView>(R.id.ds_online_signing_web_view) }
        runUntil { page.url }
        val envelope = server.envelopes().single()
        println("Signing page: ${page.url}")
        val returnUrl = server.completeSigning(envelope.envelopeId, envelope.recipients[0].recipientId)!!
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, returnUrl)
        runUntil { finished.takeIf { it } }
        println("Envelope ${envelope.envelopeId}: ${server.envelope(envelope.envelopeId).recipients.map { "${it.roleName} ${it.status}" }}")
        server.stop()
    }

    /** Runs Android's main looper until [value] gives something. */
    private fun <T> runUntil(value: () -> T?): T {
        repeat(3000) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        error("Nothing happened")
    }
}
