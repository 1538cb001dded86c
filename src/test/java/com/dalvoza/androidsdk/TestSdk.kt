package com.dalvoza.androidsdk

import android.app.Application
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.security.SecureStoreMarshmallowAndAbove
import com.dalvoza.androidsdk.core.util.DSMServerAddress
import com.dalvoza.androidsdk.domain.AuthInfo
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.DocuSignSdkDb
import com.dalvoza.standin.AndroidKeyStoreStandIn
import com.dalvoza.standin.StandInServer
import com.dalvoza.standin.StandInUser
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.util.DSMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * Test setup: a fresh SDK state (its singletons outlive a test in Robolectric's sandbox), the device
 * key store stand-in, and the stand-in server that the SDK's fixed addresses point at.
 */
object TestSdk {
    lateinit var server: StandInServer

    fun start(): Application {
        listOf(DocuSign::class.java to "instance", DSMDomain::class.java to "instance",
            SecureStoreMarshmallowAndAbove::class.java to "INSTANCE").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        DSMCore.setInstance(null)
        DocuSignSdkDb.setInstance(null)
        AuthInfo.authSession = null
        AndroidKeyStoreStandIn.install()
        server = StandInServer().start()
        System.setProperty(DSMServerAddress.PROPERTY, server.address)
        return RuntimeEnvironment.getApplication()
    }

    /** Starts the SDK and logs a new user of the stand-in in with an access token, as an app would. */
    fun loggedIn(mode: DSMode = DSMode.DEBUG): StandInUser =
        start().let { logIn(server.addUser("Ann Buyer", "ann@example.com"), mode) }

    fun stop() {
        System.clearProperty(DSMServerAddress.PROPERTY)
        server.stop()
    }

    /** Runs the main looper until [done] holds, while the SDK's background work goes on. */
    fun awaitMain(timeoutMillis: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Starts the SDK (DocuSign.init) and logs [user] in with an access token. */
    fun logIn(user: StandInUser, mode: DSMode = DSMode.DEBUG): StandInUser {
        val app = RuntimeEnvironment.getApplication()
        var result: Any? = null
        DocuSign.init(app, "integration-key", mode).authenticationDelegate.login(
            server.issueAccessToken(user.userId), null, 3600, app,
            object : DSAuthenticationListener {
                override fun onSuccess(user: DSUser) { result = user }
                override fun onError(exception: DSAuthenticationException) { result = exception }
            })
        awaitMain { result != null }
        check(result is DSUser) { "Login failed: $result" }
        return user
    }
}
