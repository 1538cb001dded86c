package com.dalvoza.androidsdk.connector

import com.dalvoza.androidsdk.connector.offline.DSMOfflineSigningConnector

/**
 * Where an integrator registers the connector that receives the SDK's offline signing events.
 */
object DSMSDKConnector {
    var offlineSigningConnector: DSMOfflineSigningConnector? = null
}
