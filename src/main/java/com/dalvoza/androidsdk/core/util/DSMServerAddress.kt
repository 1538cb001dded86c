package com.dalvoza.androidsdk.core.util

import java.net.URI

/**
 * The servers' fixed addresses, or, when the system property [PROPERTY] names another server (one on
 * this machine, say, as "http://127.0.0.1:8080"), that server with the same path.
 */
object DSMServerAddress {
    const val PROPERTY = "com.dalvoza.androidsdk.serverAddress"

    fun of(address: String): String =
        System.getProperty(PROPERTY)?.let { it.trimEnd('/') + URI(address).path } ?: address
}
