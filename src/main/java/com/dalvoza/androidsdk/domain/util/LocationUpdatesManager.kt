package com.dalvoza.androidsdk.domain.util

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.Generated

/**
 * Provides methods to track location updates.
 */
@Generated
internal object LocationUpdatesManager : LocationListener {

    private const val LOCATION_UPDATES_MIN_TIME: Long =
        2_000 // 2 seconds
    private const val LOCATION_UPDATES_MIN_DISTANCE: Float = 10f // 10 meters

    private val TAG: String = LocationUpdatesManager::class.java.simpleName

    /**
     * Listener to track location updates.
     */
    interface ILocationUpdate {

        fun onLocationUpdate(location: Location)
    }

    private var locationUpdateListener: ILocationUpdate? = null

    /**
     * Register a location update listener.
     */
    fun setLocationListener(listener: ILocationUpdate?) {
        locationUpdateListener = listener
    }

    /**
     * Request to start location updates.
     */
    fun requestLocationUpdates(context: Context) {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        try {
            locationManager?.getBestProvider(Criteria(), true)?.let { locationProvider ->
                locationManager.requestLocationUpdates(
                    locationProvider,
                    LOCATION_UPDATES_MIN_TIME,
                    LOCATION_UPDATES_MIN_DISTANCE,
                    this@LocationUpdatesManager,
                )
            }
        } catch (exception: IllegalArgumentException) {
            DSMLog.e(TAG, "Error occurred when requesting location updates", exception)
        } catch (securityException: SecurityException) {
            DSMLog.e(TAG, "Error occurred when requesting location updates", securityException)
        }
    }

    /**
     * Request to stop location updates.
     */
    fun stopLocationUpdates(context: Context) {
        try {
            (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                ?.removeUpdates(this)
        } catch (exception: SecurityException) {
            DSMLog.e(TAG, "Error stopping location updates", exception)
        }
    }

    override fun onLocationChanged(location: Location) {
        locationUpdateListener?.onLocationUpdate(location)
    }

    override fun onStatusChanged(s: String?, status: Int, bundle: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    /**
     * Get the last known location.
     */
    fun lastKnownLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        var location: Location? = null

        try {
            locationManager?.getBestProvider(Criteria(), true)?.let { provider ->
                location = locationManager.getLastKnownLocation(provider)
            }

            if (location == null) {
                location = locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            }
        } catch (illegalArgumentException: IllegalArgumentException) {
            DSMLog.e(TAG, "No location provider found", illegalArgumentException)
        } catch (securityException: SecurityException) {
            DSMLog.e(TAG, "SecurityException occurred when getting last known location", securityException)
        }

        return location
    }
}
