package com.dalvoza.androidsdk.ui.fragments

import com.dalvoza.androidsdk.ui.viewmodels.OnlineSigningFragmentViewModel

/**
 * A null value, like false, counts as unsuccessful in the check below.
 */
class FinishSigningValueCallback : OnlineSigningFragmentViewModel.SigningValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        // the result is checked but not acted upon
        val success = value == true
    }
}
