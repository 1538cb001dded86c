/*
 * Runs the React Native bridge module end to end under Robolectric against TestSdk's server. Each
 * test builds the module through DocuSignPackage, calls init and then startFlow, and checks the
 * event maps the module emits to the JavaScript side. setUp starts TestSdk, adds a user, a
 * two-role template and a host activity, and tearDown stops TestSdk. onSigningPage plays the
 * signing page by fetching the server's redirect for an action and handing it to the WebView
 * client, which is how finish and cancel reach the module.
 */
package com.auction.resi.buyer.docusign

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.listeners.DSLogoutListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.OnlineSigningActivity
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.StandInUser
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The module as a React Native app runs it, through its package. */
@RunWith(RobolectricTestRunner::class)
class DocuSignModuleTest {
    private lateinit var user: StandInUser
    private lateinit var templateId: String
    private lateinit var host: Activity
    /**
     * Holds the second argument of each JavaScript-side call as a map, in arrival order. Tests
     * compare whole lists, so both the order and the count of events matter.
     */
    private val events = mutableListOf<Map<String, Any>>()

    @Before
    fun setUp() {
        TestSdk.start()
        user = TestSdk.server.addUser("Ann Buyer", "ann@example.com")
        // Witness gets routing order 2, so it comes after Buyer. The price-labelled text tab is
        // the one the template values sent by startFlow fill.
        templateId = TestSdk.server.addTemplate(user.accounts[0].accountId, TemplateSpec("Purchase",
            listOf(DocumentSpec("Contract", StandInPdf.pdf("Contract"))),
            listOf(RoleSpec("Buyer", tabs = listOf(TabSpec("signHere"), TabSpec("text", label = "price"))),
                RoleSpec("Witness", routingOrder = 2, tabs = listOf(TabSpec("signHere"))))))
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = TestSdk.stop()

    private fun startFlow(templateId: String = this.templateId, token: String = TestSdk.server.issueAccessToken(user.userId)) {
        // onHostResume makes host the context's current activity, which the module can start
        // screens from. setJavaScriptSide routes every emitted event into events.
        val context = ReactApplicationContext(host)
        context.onHostResume(host)
        context.setJavaScriptSide { _, _, args -> events += (args[1] as ReadableMap).toHashMap() }
        // single() fails the test if the package creates any number of modules other than one.
        val module = DocuSignPackage().createNativeModules(context).single() as DocuSignModule
        module.init(JavaOnlyMap.of("isEnvSettingProd", false, "integrationKey", "integration-key", "templateId", templateId))
        // The price key is checked later as the Buyer's price tab value. Recipients name their
        // template role through recipientRoleName.
        module.startFlow(JavaOnlyMap.of(
            "template", JavaOnlyMap.of("price", "100000"),
            "recipients", JavaOnlyArray.of(
                JavaOnlyMap.of("recipientRoleName", "Buyer", "recipientName", user.name, "recipientEmail", user.email),
                JavaOnlyMap.of("recipientRoleName", "Witness", "recipientName", "Wes Witness", "recipientEmail", "wes@example.com")),
            "accessToken", token, "expiresIn", 3600))
    }

    /**
     * Acts as the signing page in the signing screen that the SDK started: the signer follows the page's link for
     * [action] (finish, decline or cancel), and the page goes where the server then redirects it.
     */
    private fun onSigningPage(action: String) {
        var next: android.content.Intent? = null
        // Polls the main looper until the SDK has started an activity from the application, and
        // keeps that intent to build the signing screen.
        TestSdk.awaitMain { shadowOf(host.application).nextStartedActivity?.also { next = it } != null }
        val activity = Robolectric.buildActivity(OnlineSigningActivity::class.java, next).setup().get()
        var page: WebView? = null
        // The WebView's url stays null until loading begins, so this also waits for the page to
        // start loading.
        TestSdk.awaitMain { activity.findViewById<WebView>(R.id.ds_online_signing_web_view).also { page = it }?.url != null }
        // The action is appended as the last path segment of the current page URL, for example
        // …/finish.
        val link = Uri.parse(page!!.url).buildUpon().appendPath(action).build().toString()
        // Redirects are not followed, so the Location header, the URL the server sends the page to
        // next, can be read.
        val redirect = (URL(link).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        // Calling the installed WebViewClient directly delivers the redirect target as the signing
        // page's navigation would.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, redirect.getHeaderField("Location"))
    }

    @Test
    fun startFlowSignsTheTemplateOnline() {
        startFlow()
        onSigningPage("finish")
        TestSdk.awaitMain { events.any { it["isCompleted"] == true } }

        // The first event the module emits only hides the loading UI, before any result arrives.
        assertEquals(mapOf("isHideLoading" to true), events.first())
        val buyer = TestSdk.server.envelopes().single().recipients.single { it.roleName == "Buyer" }
        assertEquals(listOf("completed", "100000"), listOf(buyer.status, buyer.tabs.single { it.label == "price" }.value))
    }

    @Test
    fun aRejectedTokenAsksForAFreshOne() {
        // A token string that issueAccessToken never returned leads to one event asking the app
        // for a fresh token, and to no other event.
        startFlow(token = "expired-token")
        TestSdk.awaitMain { events.isNotEmpty() }

        assertEquals(listOf(mapOf("isRefreshToken" to true)), events)
    }

    @Test
    fun aCancelledSigningReportsCancelled() {
        startFlow()
        onSigningPage("cancel")
        TestSdk.awaitMain { events.size > 1 }

        assertEquals(listOf(mapOf("isHideLoading" to true), mapOf("isCancelled" to true)), events)
    }

    @Test
    fun aTemplateTheServerLacksReportsAnError() {
        // An unknown template ID yields a single event that carries both the error flag and the
        // hide-loading flag.
        startFlow(templateId = "no-such-template")
        TestSdk.awaitMain { events.isNotEmpty() }

        assertEquals(listOf(mapOf("isErrored" to true, "isHideLoading" to true)), events)
    }

    @Test
    fun anActiveSessionSkipsTheLogin() {
        // The assertion below allows one userinfo request across the whole test, so the flow with
        // token "unused" must reuse the session instead of logging in again.
        TestSdk.logIn(user)
        startFlow(token = "unused")
        onSigningPage("finish")
        TestSdk.awaitMain { events.size > 1 }

        assertEquals(1, TestSdk.server.requests().count { it.contains("/oauth/userinfo") })
        assertEquals(mapOf("isCompleted" to true), events.last())
    }

    @Test
    fun anotherAccountsCachedDataLogsOutAndLogsInOnceMore() {
        // Logs in a second user and logs that user out, so the flow starts with another account's
        // data behind it.
        TestSdk.logIn(TestSdk.server.addUser("Bo Seller", "bo@example.com"))
        var loggedOut = false
        DocuSign.getInstance().authenticationDelegate.logout(host, false, object : DSLogoutListener {
            override fun onSuccess() { loggedOut = true }
            override fun onError(exception: DSAuthenticationException) = Unit
        })
        TestSdk.awaitMain { loggedOut }
        // A stored user of another account whose user info is gone (the access-token login then can't reuse it)
        DSMCore.getInstance().secureStore!!.clearData("DSUserInfo")
        startFlow()
        onSigningPage("finish")
        TestSdk.awaitMain { events.any { it["isCompleted"] == true } }

        assertEquals(mapOf("isHideLoading" to true), events.first())
        // After the flow, the logged-in user is the one whose token startFlow passed.
        assertEquals(user.email, DocuSign.getInstance().authenticationDelegate.getLoggedInUser(host).email)
    }
}
