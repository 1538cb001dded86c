/*
 * Builds the SDK's view models for ViewModelProvider by checking the requested class against each
 * known view model in turn and passing in that model's dependencies. Services and shared
 * preferences are created fresh on each create call, with the context taken from the DSMCore
 * singleton. One EnvelopeRepository is made per call and used only by the view model built in that
 * call. An unknown class throws IllegalArgumentException.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.domain.rest.service.AccountService
import com.dalvoza.androidsdk.domain.rest.service.AuthenticationService

@Suppress("UNCHECKED_CAST")
class ViewModelFactory : ViewModelProvider.Factory {
    /**
     * isAssignableFrom is true when modelClass is the listed class or one of its supertypes, so
     * the first matching branch decides which model is built.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val context = DSMCore.getInstance().context
        // Created on every call, even when the chosen view model takes no repository.
        val envelopeRepository = EnvelopeRepository()
        val viewModel = when {
            modelClass.isAssignableFrom(LoginActivityViewModel::class.java) ->
                LoginActivityViewModel(AuthenticationService(), AccountService(), DSISharedPreferences(context))

            modelClass.isAssignableFrom(SwitchAccountActivityViewModel::class.java) ->
                SwitchAccountActivityViewModel(AccountService(), DSISharedPreferences(context))

            modelClass.isAssignableFrom(DrawSignatureFragmentViewModel::class.java) ->
                DrawSignatureFragmentViewModel()

            modelClass.isAssignableFrom(UseEnvelopeActivityViewModel::class.java) ->
                UseEnvelopeActivityViewModel(envelopeRepository)

            modelClass.isAssignableFrom(ConfirmSignerViewModel::class.java) -> ConfirmSignerViewModel(envelopeRepository)

            modelClass.isAssignableFrom(PostSigningActivityViewModel::class.java) ->
                PostSigningActivityViewModel()

            modelClass.isAssignableFrom(EnvelopeViewModel::class.java) -> EnvelopeViewModel()

            modelClass.isAssignableFrom(OnlineSigningActivityViewModel::class.java) ->
                OnlineSigningActivityViewModel()

            modelClass.isAssignableFrom(OnlineSigningFragmentViewModel::class.java) ->
                OnlineSigningFragmentViewModel()

            modelClass.isAssignableFrom(DownloadFileViewModel::class.java) ->
                DownloadFileViewModel()
            else -> throw IllegalArgumentException("ViewModel Not Found")
        }

        // Unchecked cast; the branch that matched ensures the instance is assignable to
        // modelClass.
        return viewModel as T
    }
}
