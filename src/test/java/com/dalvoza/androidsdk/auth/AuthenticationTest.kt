package com.dalvoza.androidsdk.auth

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.domain.db.repository.ConsumerDisclosureRepository
import com.dalvoza.androidsdk.dsmodels.DSCustomSettings
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.listeners.DSGetAccountSettingsListener
import com.dalvoza.androidsdk.listeners.DSGetConsumerDisclosureListener
import com.dalvoza.androidsdk.listeners.DSLogoutListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.LoginActivity
import com.dalvoza.androidsdk.ui.activities.SwitchAccountActivity
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.StandInUser
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Logging in (access token, OAuth screen), the session, logging out, switching account, account data. */
@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {

    /**
     * Volatile so that a write from any thread is seen by the loop polling it on the test thread.
     */
    @Volatile
    private var result: Any? = null
    /**
     * Getters rather than stored values, because the SDK instance and the server are replaced
     * whenever a test restarts the SDK.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = DocuSign.getInstance().authenticationDelegate
    private val server get() = TestSdk.server

    /**
     * Success stores the user and failure the exception, so callers of await tell the outcomes
     * apart by type.
     */
    private val authListener = object : DSAuthenticationListener {
        override fun onSuccess(user: DSUser) { result = user }
        override fun onError(exception: DSAuthenticationException) { result = exception }
    }
    /**
     * The logout callback carries no value, so success is marked by a fixed string.
     */
    private val logoutListener = object : DSLogoutListener {
        override fun onSuccess() { result = "logged out" }
        override fun onError(exception: DSAuthenticationException) { result = exception }
    }
    /**
     * The settings and disclosure listeners report errors as strings, so tests compare the message
     * text.
     */
    private val settingsListener = object : DSGetAccountSettingsListener {
        override fun onSuccess() { result = "settings" }
        override fun onError(error: String) { result = error }
    }
    private val disclosureListener = object : DSGetConsumerDisclosureListener {
        override fun onSuccess() { result = "disclosure" }
        override fun onError(error: String) { result = error }
    }

    @After
    fun tearDown() = TestSdk.stop()

    /** Runs [call] and returns what its listener hears. */
    private fun await(call: () -> Unit): Any? {
        // Cleared first, so a value left over from an earlier call cannot end the wait at once.
        result = null
        call()
        TestSdk.awaitMain { result != null }
        return result
    }

    /**
     * The lifetime defaults to one hour; accountId picks which of the user's accounts becomes
     * current, and with null the first account is taken, as the tests assert.
     */
    private fun loginWithToken(token: String, refreshToken: String? = null, expiresIn: Int = 3600, accountId: String? = null) =
        await { auth.login(token, refreshToken, expiresIn, app, authListener, accountId) }

    /** Starts the SDK (OAuth client set up) with a user of the stand-in who belongs to [accounts]. */
    private fun startWithUser(vararg accounts: String): StandInUser {
        // Resets the SDK, then initialises it with a secret and redirect, which the OAuth login
        // screen requires.
        TestSdk.start()
        DocuSign.init(app, "integration-key", "client-secret", REDIRECT)
        return server.addUser("Ann Buyer", "ann@example.com", accounts = accounts.map { server.addAccount(it) })
    }

    /**
     * Reads the stored disclosures on an IO thread and blocks for them, keeping the database read
     * off the main thread.
     */
    private fun disclosures() =
        Single.defer { ConsumerDisclosureRepository().getConsumerDisclosure() }.subscribeOn(Schedulers.io()).blockingGet()

    private fun openLoginScreen(caller: Activity): Pair<LoginActivity, WebView> {
        // The OAuth login starts LoginActivity for a result with the given request code;
        // Robolectric does not launch it, so the test builds it from the started intent.
        auth.login(7, caller, authListener)
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        val screen = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
        return screen to screen.findViewById(R.id.ds_login_webview)
    }

    /** What the sign-in page does once the user signs in: it navigates to [url]. */
    @Suppress("DEPRECATION")
    private fun WebView.redirectTo(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, url)

    @Test
    fun accessTokenLoginStoresTheUserAndTheirAccountData() {
        val user = startWithUser("Own account", "Agency")
        // Offline signing with the preconfigured signature is switched on before login, so login
        // also fetches the user's signature and initials into the secure store.
        DocuSign.getInstance().customSettingsDelegate.enablePreConfiguredSignatureInOfflineSigning(app, true)
        val signature = StandInPdf.png()
        val initials = StandInPdf.png(40, 40)
        server.addUserSignature(user.userId, signature, initials)

        // Logging in for the second account makes it current, so the account name and the
        // disclosure below come from that account.
        val dsUser = loginWithToken(server.issueAccessToken(user.userId), accountId = user.accounts[1].accountId) as DSUser

        assertEquals(user.userId to user.accounts[1].accountId, dsUser.userId to dsUser.accountId)
        assertEquals(dsUser, auth.getLoggedInUser(app))
        assertEquals("Agency", auth.getLoggedInAccountName(app))
        assertEquals("${server.address}/restapi/", DSMCore.getInstance().networkConfig.restBaseUrl)
        assertTrue(DSISharedPreferences(app).allowOfflineSigning)
        assertArrayEquals(signature, DSMCore.getInstance().secureStore!!.getData("UserSignature"))
        assertArrayEquals(initials, DSMCore.getInstance().secureStore!!.getData("UserInitials"))
        // The disclosure is still being stored after login has reported success, so the test waits
        // until it appears.
        TestSdk.awaitMain { disclosures().isNotEmpty() }
        assertEquals("Agency", disclosures()[0].companyName)
    }

    @Test
    fun theSameUserAgainAndAnotherUserWithAndWithoutClearingCachedData() {
        val ann = TestSdk.loggedIn()
        val ben = server.addUser("Ben Seller", "ben@example.com")
        // Counts user-info requests, which show when the SDK actually asks the server whom a token
        // belongs to.
        fun userInfoCalls() = server.requests().count { it.startsWith("GET /oauth/userinfo") }

        // An active session answers with the stored user.
        assertEquals(ann.userId, (loginWithToken(server.issueAccessToken(ann.userId)) as DSUser).userId)
        // After a logout that keeps the cached data, a new token goes with the stored user, unasked.
        await { auth.logout(app, false, logoutListener) }
        // After a logout that keeps cached data, the second user's token still yields the first
        // user and no new user-info request, so the count stays at one from the first login.
        assertEquals(ann.userId, (loginWithToken(server.issueAccessToken(ben.userId)) as DSUser).userId)
        assertEquals(1, userInfoCalls())

        await { auth.logout(app, false, logoutListener) }
        // With clearCachedData set, the next login replaces the stored user: the second user's
        // info is fetched, raising the count to two, and their first account becomes current.
        DocuSign.getInstance().clearCachedData = true
        assertEquals(ben.userId, (loginWithToken(server.issueAccessToken(ben.userId)) as DSUser).userId)
        assertEquals(ben.accounts[0].accountId, auth.getLoggedInUser(app).accountId)
        assertEquals(2, userInfoCalls())
    }

    @Test
    fun theOAuthScreenLogsInWithTheCodeOfItsRedirect() {
        val user = startWithUser("Own account")
        val (screen, webView) = openLoginScreen(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The web view opens the server's authorise URL with the integration key as client id, the
        // code response type and then the redirect.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith(
            "${server.address}/oauth/auth?client_id=integration-key&response_type=code&redirect_uri="))

        result = null
        // shouldOverrideUrlLoading returns true when the SDK takes over the redirect; it then
        // exchanges the code for tokens, seen below as a POST to the token endpoint.
        assertTrue(webView.redirectTo("$REDIRECT?code=${server.issueAuthCode(user.userId, REDIRECT)}"))
        TestSdk.awaitMain { result != null }

        assertEquals(user.userId to user.accounts[0].accountId, (result as DSUser).userId to (result as DSUser).accountId)
        assertTrue(screen.isFinishing)
        assertTrue(auth.isSessionActive(app))
        assertTrue(server.requests().any { it.startsWith("POST /oauth/token") })
    }

    @Test
    fun theOAuthScreenReportsItsErrorsAndBackCancels() {
        TestSdk.start()
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without a secret and redirect, the OAuth login fails before any screen opens.
        DocuSign.init(app, "integration-key")
        assertEquals("Client ID and Redirect URI cannot be null.",
            (await { auth.login(7, caller, authListener) } as DSAuthenticationException).message)
        DocuSign.init(app, "integration-key", "client-secret", REDIRECT)

        var (screen, webView) = openLoginScreen(caller)
        result = null
        // A redirect without a code fails at once, with no looper work needed, and finishes the
        // screen.
        webView.redirectTo("$REDIRECT?state=1")
        assertEquals("Auth code is null or empty", (result as DSAuthenticationException).message)
        assertTrue(screen.isFinishing)

        webView = openLoginScreen(caller).second
        // A code the server never issued makes the token exchange fail.
        assertTrue(await { webView.redirectTo("$REDIRECT?code=unknown") } is DSAuthenticationException)

        screen = openLoginScreen(caller).first
        result = null
        // Back finishes the screen with RESULT_CANCELED and calls no listener, so result stays
        // null.
        screen.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        assertNull(result)
    }

    @Test
    fun anExpiredTokenIsRefreshedForTheRestCallThatFoundIt() {
        val user = startWithUser("Own account")
        // Fetching settings and the disclosure during login is turned off, so the only REST call,
        // and therefore the only refresh, comes from the explicit settings request below.
        DSCustomSettings.Builder().setIncludeAccountSettingsWhileLogin(app, false).setIncludeConsumerDisclosureWhileLogin(app, false)
        val tokens = server.issueTokens(user.userId)
        // With an expiresIn of zero the session is inactive at once, and expiring the token on the
        // server makes it reject the next REST call.
        loginWithToken(tokens.accessToken, tokens.refreshToken, expiresIn = 0)
        server.expireToken(tokens.accessToken)
        assertFalse(auth.isSessionActive(app))
        assertEquals(user.userId, auth.getLoggedInUser(app).userId)
        assertEquals("Own account", auth.getLoggedInAccountName(app))

        // The rejected call triggers a refresh with the refresh token, after which the call
        // succeeds and the session is active again.
        assertEquals("settings", await { auth.getAccountSettingsFromAPI(app, settingsListener) })
        assertTrue(server.requests().any { it.startsWith("POST /oauth/token") })
        assertTrue(auth.isSessionActive(app))
    }

    @Test
    fun anExpiredTokenWithoutRefreshTokenFailsTheRestCall() {
        val user = startWithUser("Own account")
        DSCustomSettings.Builder().setIncludeAccountSettingsWhileLogin(app, false).setIncludeConsumerDisclosureWhileLogin(app, false)
        loginWithToken(server.issueAccessToken(user.userId), null, expiresIn = 0)

        // With no refresh token, the listener's message joins the settings prefix to the token
        // error.
        assertEquals("Failed to load settings as part of login Access token has expired and no refresh token exists.",
            await { auth.getAccountSettingsFromAPI(app, settingsListener) })
    }

    @Test
    fun logoutEndsTheSessionAndClearingRemovesTheUser() {
        val ann = TestSdk.loggedIn()
        // Logout with false only ends the session and keeps the user stored; clearCachedUserData
        // then removes the user, so getLoggedInUser throws.
        assertEquals("logged out", await { auth.logout(app, false, logoutListener) })
        assertFalse(auth.isSessionActive(app))
        assertEquals(ann.userId, auth.getLoggedInUser(app).userId)
        assertEquals("logged out", await { auth.clearCachedUserData(app, logoutListener) })
        assertThrows(DSAuthenticationException::class.java) { auth.getLoggedInUser(app) }

        // Thirty days is 2,592,000 seconds, which is 2,592,000,000 ms, above Int's maximum of
        // 2,147,483,647.
        loginWithToken(server.issueAccessToken(ann.userId), expiresIn = 30 * 24 * 3600)
        assertTrue(auth.isSessionActive(app)) // a month's lifetime in milliseconds overflows an Int
        // Stores a disclosure, so the logout with true below can be seen to remove it.
        await { auth.getConsumerDisclosureFromAPI(app, disclosureListener) }
        assertEquals("logged out", await { auth.logout(app, true, logoutListener) })
        assertThrows(DSAuthenticationException::class.java) { auth.getLoggedInUser(app) }
        assertTrue(disclosures().isEmpty())
    }

    @Test
    fun switchAccountMakesTheChosenAccountCurrentAndCancelsWithNobodyLoggedIn() {
        val user = startWithUser("Own account", "Agency")
        loginWithToken(server.issueAccessToken(user.userId))
        // switchAccount starts SwitchAccountActivity, built here from the started intent; its list
        // has one row per account, which is two for this user.
        auth.switchAccount(3, app, authListener)
        val screen = Robolectric.buildActivity(SwitchAccountActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val accounts = screen.findViewById<RecyclerView>(R.id.ds_switch_account_recycler_view)
        assertEquals(2, accounts.adapter!!.itemCount)

        // Clicking the second row opens a confirmation dialog once the looper has run; its
        // positive button makes that account current.
        accounts.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ds_switch_account_item_row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        result = null
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSdk.awaitMain { result != null }

        assertEquals(user.accounts[1].accountId, (result as DSUser).accountId)
        assertEquals("Agency", auth.getLoggedInAccountName(app))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // With nobody logged in, the screen cancels itself.
        await { auth.clearCachedUserData(app, logoutListener) }
        auth.switchAccount(3, app, authListener)
        val empty = Robolectric.buildActivity(SwitchAccountActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(empty.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).resultCode)
    }

    @Test
    fun settingsAndDisclosureOnDemandReachTheirListeners() {
        val accountId = TestSdk.loggedIn().accounts[0].accountId
        // Both values are changed on the server before the on-demand calls, so the stored results
        // can only come from those calls.
        server.updateAccountSettings(accountId, mapOf("allowOfflineSigning" to "false"))
        server.updateConsumerDisclosure(accountId, mapOf("companyName" to "Renamed"))

        assertEquals("settings", await { auth.getAccountSettingsFromAPI(app, settingsListener) })
        assertFalse(DSISharedPreferences(app).allowOfflineSigning)
        assertEquals("disclosure", await { auth.getConsumerDisclosureFromAPI(app, disclosureListener) })
        assertTrue(disclosures().any { it.companyName == "Renamed" })

        // With cached data cleared, both calls fail and report messages with fixed prefixes.
        await { auth.clearCachedUserData(app, logoutListener) }
        assertTrue((await { auth.getAccountSettingsFromAPI(app, settingsListener) } as String).startsWith("Failed to load settings"))
        assertTrue((await { auth.getConsumerDisclosureFromAPI(app, disclosureListener) } as String)
            .startsWith("Error in fetching consumer disclosure"))
    }

    /**
     * Redirect URI used both to initialise the SDK and to build the sign-in page's redirect URLs.
     */
    private companion object {
        const val REDIRECT = "https://app.example/callback"
    }
}
