package com.dalvoza.androidsdk.core.security

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.network.model.DSMNetworkConfig
import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryEnvironment
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryConfig
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.standin.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DSMSecureStoreTest {

    @Test
    fun keepsTheAuthUserAndClearKeepsOnlyTheAppInstanceId() {
        AndroidKeyStoreStandIn.install()
        val core = DSMCore.init(
            RuntimeEnvironment.getApplication(), "key",
            DSMTelemetryConfig("instrumentation", DSMTelemetryEnvironment.DEMO_ENVIRONMENT),
            DSMNetworkConfig("https://account.example/", "https://rest.example/restapi/"), null, null, null
        )
        val store = core.secureStore!!
        // Read before any store call, so the last assert compares the id from before setData and
        // clearData with a fresh read after them.
        val appInstanceId = DSMUtils.getAppInstanceId()
        val authUser = "{\"user\":{\"userId\":\"u1\"}}".toByteArray()

        assertTrue(store.setData("DSAuthUser", authUser))
        assertArrayEquals(authUser, store.getData("DSAuthUser"))

        store.clearData()

        assertNull(store.getData("DSAuthUser"))
        assertEquals(appInstanceId, DSMUtils.getAppInstanceId())
    }
}
