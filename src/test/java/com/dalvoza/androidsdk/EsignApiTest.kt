package com.dalvoza.androidsdk

import com.dalvoza.androidsdk.exceptions.DSRestException
import com.dalvoza.androidsdk.listeners.DSESignApiListener
import com.dalvoza.esign.api.AccountsApi
import com.dalvoza.esign.api.EnvelopesApi
import com.dalvoza.esign.model.AccountSettingsInformation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls of the app's own passed through the SDK to the REST server, their results and HTTP errors. */
@RunWith(RobolectricTestRunner::class)
class EsignApiTest {

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun aCallPassesThroughAndItsAnswerComesBack() {
        // loggedIn starts the SDK and logs a new user in; the settings are then changed on the
        // server, so the value read back can only come from the call.
        val accountId = TestSdk.loggedIn().accounts[0].accountId
        TestSdk.server.updateAccountSettings(accountId, mapOf("signDateFormat" to "dd/MM/yyyy"))
        val eSignApi = DocuSign.getInstance().eSignApiDelegate
        // createApiService returns a nullable proxy; the non-null assertion fails the test at once
        // if no proxy was built.
        val accounts = eSignApi.createApiService(AccountsApi::class.java)!!

        // invoke runs the lambda's call and hands the decoded body to onSuccess, which is why the
        // result is cast to the settings model.
        val settings = outcome { eSignApi.invoke(it) { accounts.settingsGetSettings(accountId) } }

        assertEquals("dd/MM/yyyy", (settings as AccountSettingsInformation).signDateFormat)
    }

    @Test
    fun aCallWithNoBodyInItsAnswerRunsInTheBackgroundAndReportsNull() {
        val accountId = TestSdk.loggedIn().accounts[0].accountId
        val eSignApi = DocuSign.getInstance().eSignApiDelegate
        val accounts = eSignApi.createApiService(AccountsApi::class.java)!!
        // Only the date format is set on the new settings object that is sent.
        val change = AccountSettingsInformation().apply { signDateFormat = "yyyy-MM-dd" }

        // A call with no body reports null on success; reading the server's stored settings
        // afterwards shows the change was applied.
        val result = outcome {
            eSignApi.invokeApiWithNoBodyInResponse(it) { accounts.settingsPutSettings(accountId, change) }
        }

        assertNull(result)
        assertEquals("yyyy-MM-dd", TestSdk.server.accountSettings(accountId)["signDateFormat"])
    }

    @Test
    fun httpErrorsReachTheListenerWithTheirStatusAndErrorCode() {
        val accountId = TestSdk.loggedIn().accounts[0].accountId
        // A fresh account the logged-in user does not belong to, so writing its settings is
        // refused.
        val otherAccountId = TestSdk.server.addAccount("Someone else's").accountId
        val eSignApi = DocuSign.getInstance().eSignApiDelegate
        val envelopes = eSignApi.createApiService(EnvelopesApi::class.java)!!
        val accounts = eSignApi.createApiService(AccountsApi::class.java)!!

        // An unknown envelope id on the user's own account yields a 404.
        val missing = outcome { eSignApi.invoke(it) { envelopes.envelopesGetEnvelope(accountId, "no-such-envelope", null, null) } }
        val refused = outcome {
            eSignApi.invokeApiWithNoBodyInResponse(it) { accounts.settingsPutSettings(otherAccountId, AccountSettingsInformation()) }
        }

        // DSRestException carries the HTTP status as responseCode and the server's error code
        // string as errorCode.
        assertEquals(404, (missing as DSRestException).responseCode)
        assertEquals("ENVELOPE_DOES_NOT_EXIST", missing.errorCode)
        assertEquals(403, (refused as DSRestException).responseCode)
        assertEquals("USER_LACKS_MEMBERSHIP", refused.errorCode)
    }

    /** What the listener gets from [call], which must answer on the main thread, not on the caller's stack. */
    private fun outcome(call: (DSESignApiListener) -> Unit): Any? {
        // Plain locals captured by the listener; awaitMain pumps the main looper on this thread,
        // which is where the callback sets them.
        var done = false
        var result: Any? = null
        call(object : DSESignApiListener {
            override fun <T> onSuccess(response: T) { result = response; done = true }
            override fun onError(exception: DSRestException) { result = exception; done = true }
        })
        // If done were already true here, the listener would have been called synchronously inside
        // call, before any looper work.
        assertFalse(done)
        TestSdk.awaitMain { done }
        return result
    }
}
