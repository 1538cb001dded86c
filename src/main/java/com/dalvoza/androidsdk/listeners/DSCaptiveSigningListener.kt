package com.dalvoza.androidsdk.listeners

/**
 * Listener used to let a recipient sign an envelope in a captive (embedded) signing session.
 *
 */
interface DSCaptiveSigningListener : DSOnlineSigningListener
