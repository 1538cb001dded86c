/*
 * Reports the device's active network (transport type, subtype, availability, whether it counts as
 * fast, and link bandwidth) and reads a Wi-Fi or cellular signal level for it.
 * getNetworkAndAvailability uses the capabilities-based getNetwork on API 23 and later, and legacy
 * NetworkInfo on older releases. getSignalLevel and isGoodSignalLevel branch on the returned type
 * string to the Wi-Fi or cellular reader. Both readers store their results in companion fields
 * shared by every instance. Before API 28 the cellular value arrives asynchronously from a
 * one-shot listener, so a call can return the previously cached value, or null, until that
 * callback has run.
 */
package com.dalvoza.androidsdk.core.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import androidx.core.app.ActivityCompat

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.models.Network

/**
 * Utility class to detect network state of the device.
 */
internal class DSMNetworkUtils private constructor() {
    /**
     * Holds the most recently created listener so unregisterPhoneStateStateListener can detach it
     * from TelephonyManager.
     */
    private var phoneStateListener: PhoneStateListener? = null

    /**
     * Returns a default Network() when there is no active network before API 23. In the legacy
     * branch, availability requires both isAvailable and isConnected, and both bandwidth fields
     * are -1 because NetworkInfo exposes no link speed.
     */
    @Suppress("DEPRECATION", "MagicNumber")
    fun getNetworkAndAvailability(): Network {
        var network = Network()
        val connectivityManager =
            DSMCore.getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE) as
                    ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            network = getNetwork(connectivityManager)
        } else {
            var connectionSpeed = Pair("", true)
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                connectionSpeed = isFastConnection(networkInfo)
                // Unrecognised legacy types keep the platform's own typeName, so the type may be a
                // string other than the constants below.
                network =
                    Network(
                        when (networkInfo.type) {
                            ConnectivityManager.TYPE_WIFI -> NETWORK_WIFI
                            ConnectivityManager.TYPE_MOBILE -> NETWORK_CELLULAR
                            else -> networkInfo.typeName
                        },
                        connectionSpeed.first ?: "",
                        networkInfo.isAvailable && networkInfo.isConnected,
                        connectionSpeed.second,
                        -1,
                        -1
                    )
            }
        }

        return network
    }

    /**
     * If there is no active network, capabilities are null and the default Network() is returned.
     * The transport checks run in a fixed order and the first match wins, so a network that
     * reports both WIFI and VPN transports is labelled Wifi.
     */
    @Suppress("detekt:DEPRECATION", "MagicNumber", "LongMethod")
    @RequiresApi(api = Build.VERSION_CODES.M)
    internal fun getNetwork(connectivityManager: ConnectivityManager): Network {
        var network = Network()
        var connectionSpeed = Pair("", true)
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        networkCapabilities?.let { capabilities ->
            val upStreamBandwidth = capabilities.linkUpstreamBandwidthKbps
            val downStreamBandwidth = capabilities.linkDownstreamBandwidthKbps
            // NetworkInfo is used only to get the cellular subtype name and speed flag; the other
            // branches ignore connectionSpeed.
            val networkInfo = connectivityManager.getNetworkInfo(connectivityManager.activeNetwork)
            networkInfo?.let {
                connectionSpeed = isFastConnection(it)
            }
            when {
                // For non-cellular transports the subtype repeats the type name and the connection
                // always counts as fast.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    network = Network(
                        NETWORK_WIFI,
                        NETWORK_WIFI,
                        true,
                        true,
                        upStreamLinkSpeedInKbps = upStreamBandwidth,
                        downStreamLinkSpeedInKbps = downStreamBandwidth
                    )
                }

                // On EDGE, for example, the subtype is "EDGE" and fast is false. If NetworkInfo
                // was null, connectionSpeed stays ("", true), so the subtype is "" because the
                // elvis fallback only applies to null.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    network = Network(
                        NETWORK_CELLULAR,
                        connectionSpeed.first ?: NETWORK_CELLULAR,
                        true,
                        connectionSpeed.second,
                        upStreamLinkSpeedInKbps = upStreamBandwidth,
                        downStreamLinkSpeedInKbps = downStreamBandwidth
                    )
                }

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    network = Network(
                        NETWORK_ETHERNET,
                        NETWORK_ETHERNET,
                        true,
                        true,
                        upStreamLinkSpeedInKbps = upStreamBandwidth,
                        downStreamLinkSpeedInKbps = downStreamBandwidth
                    )
                }

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> {
                    network = Network(
                        NETWORK_VPN,
                        NETWORK_VPN,
                        true,
                        true,
                        upStreamLinkSpeedInKbps = upStreamBandwidth,
                        downStreamLinkSpeedInKbps = downStreamBandwidth
                    )
                }

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> {
                    network = Network(
                        NETWORK_WIFI_AWARE,
                        NETWORK_WIFI_AWARE,
                        true,
                        true,
                        upStreamLinkSpeedInKbps = upStreamBandwidth,
                        downStreamLinkSpeedInKbps = downStreamBandwidth
                    )
                }

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> {
                    network = Network(
                        NETWORK_BLUETOOTH,
                        NETWORK_BLUETOOTH,
                        true,
                        true,
                        upStreamLinkSpeedInKbps = upStreamBandwidth,
                        downStreamLinkSpeedInKbps = downStreamBandwidth
                    )
                }

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> {
                    network = Network(
                        NETWORK_LOW_PAN,
                        NETWORK_LOW_PAN,
                        true,
                        true,
                        upStreamLinkSpeedInKbps = upStreamBandwidth,
                        downStreamLinkSpeedInKbps = downStreamBandwidth
                    )
                }

                else -> {
                    // An unmatched transport is reported as unavailable and slow, but its
                    // bandwidth figures are still passed through.
                    network = Network(
                        "",
                        "",
                        false,
                        false,
                        upStreamLinkSpeedInKbps = upStreamBandwidth,
                        downStreamLinkSpeedInKbps = downStreamBandwidth
                    )
                }
            }
        }

        return network
    }

    /**
     * Maps the listed 2G-class radio subtypes to a name and false. Every other subtype, including
     * NETWORK_TYPE_UNKNOWN, yields the platform's subtypeName and true.
     */
    private fun isFastConnection(networkInfo: NetworkInfo): Pair<String, Boolean> {
        return when (networkInfo.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS -> Pair("GPRS", false) // ~ 100 kbps
            TelephonyManager.NETWORK_TYPE_EDGE -> Pair("EDGE", false) // ~ 50-100 kbps
            TelephonyManager.NETWORK_TYPE_CDMA -> Pair("CDMA", false) // ~ 14-64 kbps
            TelephonyManager.NETWORK_TYPE_1xRTT -> Pair("1xRTT", false) // ~ 50-100 kbps
            TelephonyManager.NETWORK_TYPE_IDEN -> Pair("IDEN", false) // ~ 25 kbps
            TelephonyManager.NETWORK_TYPE_GSM -> Pair("GSM", false)

            // Any other subtype is treated as fast
            else -> Pair(networkInfo.subtypeName, true)
        }
    }

    /**
     * On API 28 and later it reads the level synchronously; a null SignalStrength leaves the
     * previous cached value in place. Earlier releases with READ_PHONE_STATE granted only start
     * the listener and return whatever was cached before, which is null on the first call. If the
     * telephony service is missing, the cache is returned unchanged.
     */
    fun getCellularSignalLevel(context: Context): Int? {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val strength = telephonyManager.signalStrength
                strength?.let {
                    cellularSignalLevel = strength.level
                }
            } else {
                val permissionCheck =
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    computeCellularSignalLevelPreP(context, telephonyManager)
                } else {
                    // Without the permission the cache is set to -1, so callers see "unspecified"
                    // rather than a stale reading.
                    cellularSignalLevel = SIGNAL_LEVEL_UNSPECIFIED
                }
            }
        }

        return cellularSignalLevel
    }

    /**
     * The work is posted to the main looper so the listener is created on a thread that has a
     * Looper to deliver its callbacks on.
     */
    @SuppressLint("MissingPermission")
    private fun computeCellularSignalLevelPreP(context: Context, telephonyManager: TelephonyManager) {
        Handler(Looper.getMainLooper()).post {
            // Detaches any earlier listener first, so at most one registration from this instance
            // is active.
            unregisterPhoneStateStateListener(context)
            phoneStateListener =
                object : PhoneStateListener() {
                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                        // SignalStrength.getLevel exists only from API 23. On older releases the
                        // callback just unregisters and the cache is left as it was.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            DSMLog.d(TAG, "Signal Strength:" + signalStrength.level)
                            cellularSignalLevel = signalStrength.level
                        }
                        // Unregistering after the first callback makes this a one-shot reading,
                        // not continuous monitoring.
                        unregisterPhoneStateStateListener(context)
                    }
                }
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
        }
    }

    /**
     * This is a no-op when no listener has been created or the telephony service is unavailable.
     * LISTEN_NONE stops all callbacks to that listener.
     */
    fun unregisterPhoneStateStateListener(context: Context) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        phoneStateListener?.let { listener ->
            telephonyManager?.listen(listener, PhoneStateListener.LISTEN_NONE)
        }
    }

    /**
     * Buckets RSSI into MAX_WIFI_LEVELS steps, 0 to 4: -100 dBm or lower gives 0, and -55 dBm or
     * higher gives 4. If there is no connection info, the prior cached value is returned.
     */
    private fun getWifiSignalLevel(context: Context): Int? {
        val wifiManager = context.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        wifiManager?.connectionInfo?.let { wifiInfo ->
            wifiSignalLevel = WifiManager.calculateSignalLevel(wifiInfo.rssi, MAX_WIFI_LEVELS)
        }

        return wifiSignalLevel
    }

    /**
     * Returns -1 when the network is unavailable, or for types other than Wifi and Cellular such
     * as Ethernet or VPN; a null from either reader also becomes -1.
     */
    @Suppress("EXPRESSION_IS_ALWAYS_NULL")
    fun getSignalLevel(context: Context, network: Network): Int {
        var signalLevel: Int = SIGNAL_LEVEL_UNSPECIFIED
        if (network.available) {
            when (network.type) {
                NETWORK_WIFI -> {
                    signalLevel = getWifiSignalLevel(context) ?: SIGNAL_LEVEL_UNSPECIFIED
                }

                NETWORK_CELLULAR -> {
                    signalLevel = getCellularSignalLevel(context) ?: SIGNAL_LEVEL_UNSPECIFIED
                }
            }
        }

        return signalLevel
    }

    /**
     * The result is just network.available; the signal levels are read only to refresh the
     * companion caches, and their values do not affect the returned boolean.
     */
    fun isGoodSignalLevel(context: Context): Boolean {
        val network = getNetworkAndAvailability()

        return if (network.available) {
            when (network.type) {
                NETWORK_WIFI -> {
                    wifiSignalLevel = getWifiSignalLevel(context)
                }

                NETWORK_CELLULAR -> {
                    cellularSignalLevel = getCellularSignalLevel(context)
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * Companion object, contains multiple helpers for determining network status.
     */
    companion object {
        /**
         * Created lazily on the first getInstance call and reused after that.
         */
        @Volatile
        private var INSTANCE: DSMNetworkUtils? = null

        /**
         * Instance helper.
         */
        @JvmStatic
        fun getInstance(): DSMNetworkUtils {
            return INSTANCE ?: DSMNetworkUtils().also { INSTANCE = it }
        }

        /**
         * Lets tests inject a replacement; passing null makes the next getInstance build a new
         * instance.
         */
        @VisibleForTesting
        fun setInstance(networkUtils: DSMNetworkUtils?) {
            INSTANCE = networkUtils
        }

        /**
         * Shared by all instances. It is written both by getCellularSignalLevel and, on the main
         * thread, by the pre-API 28 listener, and stays null until the first reading.
         */
        internal var cellularSignalLevel: Int? = null

        /**
         * Last Wi-Fi level from 0 to 4, or null until a connection info has been read.
         */
        private var wifiSignalLevel: Int? = null

        val TAG = DSMNetworkUtils::class.java.simpleName

        /**
         * Marks a level that could not be read; getSignalLevel returns it in place of null.
         */
        private const val SIGNAL_LEVEL_UNSPECIFIED = -1
        /**
         * These strings become Network.type and are what getSignalLevel and isGoodSignalLevel
         * compare against, so changing one changes both the reported value and the dispatch.
         */
        private const val NETWORK_CELLULAR = "Cellular"
        private const val NETWORK_WIFI = "Wifi"
        private const val NETWORK_WIFI_AWARE = "Wifi_Aware"
        private const val NETWORK_VPN = "VPN"
        private const val NETWORK_BLUETOOTH = "Bluetooth"
        private const val NETWORK_ETHERNET = "Ethernet"
        private const val NETWORK_LOW_PAN = "LowPan"
        /**
         * With 5 levels, calculateSignalLevel returns values from 0 to 4.
         */
        private const val MAX_WIFI_LEVELS = 5
    }
}
