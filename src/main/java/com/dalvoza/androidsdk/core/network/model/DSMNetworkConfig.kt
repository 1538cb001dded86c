package com.dalvoza.androidsdk.core.network.model

/**
 * Configuration for network models
 * @param accountServerBaseUrl base URL of the account server
 * @param restBaseUrl base URL of the rest service
 */
data class DSMNetworkConfig(var accountServerBaseUrl: String, var restBaseUrl: String)
