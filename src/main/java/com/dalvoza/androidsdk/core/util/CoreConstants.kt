/*
 * Runs the given block only when BuildConfig.DEBUG is true.
 */
package com.dalvoza.androidsdk.core.util

import com.dalvoza.androidsdk.core.BuildConfig

inline fun isDebug(block: () -> Unit) {
    if (BuildConfig.DEBUG) { block() }
}
