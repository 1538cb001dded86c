package com.dalvoza.androidsdk

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.telemetry.DSMTelemetryEnvironment
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMMode
import com.dalvoza.androidsdk.util.DSMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocuSignTest {

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun initStartsTheSdkAndTheEnvironmentPointsItsServers() {
        val app = TestSdk.start()

        val docuSign = DocuSign.init(app, "integration-key", DSMode.PRODUCTION)
        docuSign.environment = DSEnvironment.PRODUCTION_ENVIRONMENT

        assertSame(docuSign, DocuSign.getInstance())
        assertEquals(DSMMode.PRODUCTION, DSMLog.getMode())
        assertEquals("${TestSdk.server.address}/", DSMCore.getInstance().networkConfig.accountServerBaseUrl)
        assertEquals("${TestSdk.server.address}/restapi/", DSMCore.getInstance().networkConfig.restBaseUrl)
        assertEquals(DSMTelemetryEnvironment.PRODUCTION_ENVIRONMENT, DSMCore.getInstance().telemetryConfig.environment)
        assertEquals(DSMTelemetryEnvironment.PRODUCTION_ENVIRONMENT, DSMCore.getInstance().telemetryDelegate.environment)
    }
}
