/*
 * Converts an Android Location into a timestamp and a Coordinates object, copying each reading
 * once in the constructor.
 */
package com.dalvoza.androidsdk.domain.models

import android.location.Location

data class SigningApiGeoLocation(val location: Location) {
    var timestamp: Double
    var coordinates: Coordinates = Coordinates()

    init {
        // Location.time is epoch milliseconds, so dividing by 1000.0 gives fractional seconds; for
        // example, 1500 ms becomes 1.5.
        timestamp = location.time / 1000.0
        coordinates = Coordinates().apply {
            accuracy = location.accuracy
        }
        coordinates.altitude = location.altitude
        coordinates.altitudeAccuracy = location.accuracy
        coordinates.heading = location.bearing.toDouble()
        coordinates.latitude = location.latitude
        coordinates.longitude= location.longitude
        coordinates.speed = location.speed
    }
}
