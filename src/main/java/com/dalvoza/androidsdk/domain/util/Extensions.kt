/*
 * Maps a true Boolean to the given value, and false to null.
 */
package com.dalvoza.androidsdk.domain.util

object Extensions {
    fun <T> Boolean.then(param: T): T? {
        return if (!this) { null } else param
    }
}
