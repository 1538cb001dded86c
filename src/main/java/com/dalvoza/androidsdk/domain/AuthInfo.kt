package com.dalvoza.androidsdk.domain

import com.dalvoza.androidsdk.domain.models.AuthSession

/**
 * authSession is null until assigned; 60 * 1000 equals one minute in milliseconds.
 */
object AuthInfo {

    var authSession : AuthSession? = null

    // The offset time we use to consider that token will expire soon
    var tokenExpiryOffset: Long = 60 * 1000
}
