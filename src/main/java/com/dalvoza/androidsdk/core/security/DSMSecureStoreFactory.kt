package com.dalvoza.androidsdk.core.security

import android.content.Context
import android.os.Build

object DSMSecureStoreFactory {
    /**
     * Initialize the secure store used by the SDK. If device's OS version is above or equal to 23
     * SecureStoreMarshmallowAndAbove is used, else SecureStoreBelowMarshmallow.
     *
     * @param context Context required to initialize the secure store
     * @return DSMSecureStore instance
     */
    fun initialize(context: Context): DSMSecureStore {
        // SDK_INT of 23 or more means Marshmallow or later; both stores are obtained through
        // getInstance(context).
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SecureStoreMarshmallowAndAbove.getInstance(context)
        } else SecureStoreBelowMarshmallow.getInstance(context)
    }
}
