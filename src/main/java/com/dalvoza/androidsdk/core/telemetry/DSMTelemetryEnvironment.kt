package com.dalvoza.androidsdk.core.telemetry

import com.dalvoza.androidsdk.core.util.DSMServerAddress

/**
 * Each constant is a process-wide singleton, so assigning site changes it for every holder of that
 * constant. Both constants start with the generic site value, not a Site.kazmonSite.
 * The entries take the companion's constants, which are inlined at compile time.
 */
@Suppress("UNINITIALIZED_ENUM_COMPANION")
enum class DSMTelemetryEnvironment(
    private val kazmonServerAddress: String,
    val environment: String,
    var site: String
) {
    PRODUCTION_ENVIRONMENT(KAZMON_SERVER_URL_PROD, KAZMON_ENV_PROD, KAZMON_SITE_PROD),
    DEMO_ENVIRONMENT(KAZMON_SERVER_URL_DEMO, KAZMON_ENV_DEMO, KAZMON_SITE_DEMO)
    ;

    val kazmonServerBaseUrl: String
        get() = DSMServerAddress.of(kazmonServerAddress)

    enum class Site(val kazmonSite: String) {
        NA1("na1"),
        NA2("na2"),
        NA3("na3"),
        NA4("na4"),
        EU("euprod"),
        AU("auprod"),
        CA("caprod"),
        DEMO("demo")
    }

    companion object {
        const val KAZMON_ENV_PROD = "prod"
        const val KAZMON_ENV_DEMO = "demo"
        const val KAZMON_ENV_TEST = "test"
        const val KAZMON_SITE_PROD = "prod"
        const val KAZMON_SITE_DEMO = "demo"
        const val KAZMON_SITE_TEST = "test"
        const val KAZMON_SERVER_URL_PROD = "https://telemetry.docusign.net"
        const val KAZMON_SERVER_URL_DEMO = "https://telemetry-d.docusign.net"
        const val KAZMON_SERVER_URL_DEV = "https://telemetry.dev.docusign.net"
    }
}
