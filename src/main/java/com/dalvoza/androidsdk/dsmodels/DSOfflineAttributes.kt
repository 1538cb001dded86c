/*
 * Mutable holder for nullable GPS coordinates, device details and an offline signing hash.
 */
package com.dalvoza.androidsdk.dsmodels

data class DSOfflineAttributes(
    var gpsLatitude: Double?,
    var gpsLongitude: Double?,
    var deviceModel: String?,
    var deviceName: String?,
    var accountESignId: String?,
    var offlineSigningHash: String?
)
