package com.dalvoza.androidsdk.core.models

/**
 * Exposes network detail information
 * @property type Type of network connected to
 * @property subType SubType of the network connected to
 * @property available True if currently connected to network
 * @property isFastConnection True if current connection is considered fast
 * @property upStreamLinkSpeedInKbps Upstream speed of the connection in KBit per second
 * @property downStreamLinkSpeedInKbps Downstream speed of the connection in KBit per second
 */
data class Network(val type: String = "",
                   val subType: String = "",
                   val available: Boolean = false,
                   val isFastConnection: Boolean = false,
                   val upStreamLinkSpeedInKbps: Int = -1,
                   val downStreamLinkSpeedInKbps: Int = -1)
