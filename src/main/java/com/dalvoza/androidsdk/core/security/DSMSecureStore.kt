package com.dalvoza.androidsdk.core.security

import android.content.SharedPreferences
import android.text.TextUtils

import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * The default methods all work through sharedPreferences, which is null unless an implementation
 * overrides it.
 */
interface DSMSecureStore {
    /**
     * Used to store the provided [key], [data] pair.
     *
     * @param key ID to access the encrypted data
     * @param data data to be encrypted
     * @return true if data was successfully stored, false otherwise
     */
    fun setData(key: String, data: ByteArray): Boolean

    /**
     * Attempts to retrieve previously encrypted data
     *
     * @param key ID to access the encrypted data
     * @return decrypted data
     */
    fun getData(key: String): ByteArray?

    /**
     * Checks if data associated with the [key] exists
     *
     * @param key key identifier
     * @return true if the key exists, false otherwise
     */
    fun doesDataExist(key: String): Boolean {
        val sharedPreferences = getSharedPreferences()
        // Reports false when there are no preferences.
        return sharedPreferences?.contains(key) ?: false
    }

    /** Clears all data except the app instance ID */
    fun clearData() {
        getSharedPreferences()?.all?.let { all ->
            for ((key, _) in all) {
                // "AppInstanceID" survives a full clear; every other key is removed by its own
                // edit.
                if (key != "AppInstanceID") {
                    clearData(key)
                }
            }
        }
    }

    /**
     * Clears data for the provided [key] ID parameter
     *
     * @param key ID parameter
     */
    fun clearData(key: String) {
        if (!TextUtils.isEmpty(key)) {
            // apply() writes in the background. With null preferences, the error is logged
            // instead.
            getSharedPreferences()?.edit()?.remove(key)?.apply()
                ?: DSMLog.e("Unable to clear data based on the key")
        } else {
            DSMLog.e(TAG, "Key is empty")
        }
    }

    /**
     * The default null turns every default method here into a no-op.
     */
    fun getSharedPreferences(): SharedPreferences? = null

    companion object {
        private var TAG = DSMSecureStore::class.java.simpleName
    }
}
