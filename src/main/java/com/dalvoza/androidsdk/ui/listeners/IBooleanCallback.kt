package com.dalvoza.androidsdk.ui.listeners

/**
 * Receives the answer of a signing page method that returns true or false.
 */
interface IBooleanCallback {
    fun onTrue()
    fun onFalse()
}
