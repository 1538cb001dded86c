/*
 * Implements the view model's signing value callback for nullable decline options with an empty
 * body, so delivering a value changes no state.
 */
package com.dalvoza.androidsdk.ui.fragments

import com.dalvoza.androidsdk.domain.models.SigningApiDeclineOptions
import com.dalvoza.androidsdk.ui.viewmodels.OnlineSigningFragmentViewModel

/**
 * The class holds no fields, so every instance behaves the same.
 */
class HandleMessageValueCallback() :
    OnlineSigningFragmentViewModel.SigningValueCallback<SigningApiDeclineOptions?> {
    override fun onReceiveValue(value: SigningApiDeclineOptions?) {
        // the received decline options are ignored
    }

}
