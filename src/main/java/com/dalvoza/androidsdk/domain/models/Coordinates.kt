package com.dalvoza.androidsdk.domain.models

/**
 * Position of the device in the shape of a browser's geolocation coordinates, as the signing page
 * reads them.
 */
class Coordinates {
    var accuracy: Float? = null
    var altitude: Double? = null
    var altitudeAccuracy: Float? = null
    var heading: Double? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var speed: Float? = null
}
