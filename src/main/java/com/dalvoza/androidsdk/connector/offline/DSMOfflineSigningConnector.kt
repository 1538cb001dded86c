/*
 * A single callback through which an implementer receives DSMOfflineEvent values.
 */
package com.dalvoza.androidsdk.connector.offline

interface DSMOfflineSigningConnector {
    fun onEvent(offlineEvent: DSMOfflineEvent)
}
