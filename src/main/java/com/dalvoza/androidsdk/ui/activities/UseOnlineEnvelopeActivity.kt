package com.dalvoza.androidsdk.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeCreateResponse
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.viewmodels.EnvelopeViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory

/**
 * Activity class that is used to present the screen / UI
 * to allow the user to interact & review the data
 * of the [DSEnvelope] & send it to recipients & to
 * host embedded signing in case of an online flow.
 */
class UseOnlineEnvelopeActivity : UseEnvelopeActivity() {

    //////////////////////////////////////////////////////////////
    // region Instance variables
    //////////////////////////////////////////////////////////////

    // The [EnvelopeViewModel] linked to this activity
    private lateinit var envelopeViewModel: EnvelopeViewModel

    /**
     * Kept so the create-envelope observer, which fires later, can report which button started the
     * send. It stays null until the first send click.
     */
    private var buttonText: String? = null

    //////////////////////////////////////////////////////////////
    // endregion
    // region Overridden functions
    //////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handle the case when there is no envelope id
        if (intent == null) {

            DSMLog.e(TAG, "No envelope Id on the intent")
            // The template id has not been read from the intent yet, so the error carries no id.
            onlineUseTemplateListener?.onError(
                null,
                DSTemplateException("No envelope Id on the intent")
            )

            // Cleared on every exit path so the next launch does not pick up an envelope left over
            // from this one.
            DSMDomain.getInstance().onlineEnvelope = null
            finish()
            return
        }
        // Get the template id from intent
        templateId = intent.getStringExtra(UseEnvelopeActivity.PARAM_TEMPLATE_ID)

        // This must be assigned before initLiveDataObservers(), which reads the lateinit property.
        envelopeViewModel = ViewModelProviders.of(this, ViewModelFactory())[EnvelopeViewModel::class.java]

        // Initialize the live data observers
        initLiveDataObservers()

        // This may finish the activity straight away if the envelope has no recipients.
        setEnvelope()
    }

    /**
     * Declared so Java callers see the checked exception.
     */
    @Throws(DSMException::class)
    override fun setEnvelope() {
        // Set the envelope to view model
        viewModel.envelope = DSMDomain.getInstance().onlineEnvelope

        // Get template roles
        val templateRoles = viewModel.envelope?.recipients

        // Handle the case when there is no template roles
        if (templateRoles.isNullOrEmpty()) {

            DSMLog.e(TAG, "No template recipients found")

            onlineUseTemplateListener?.onError(
                templateId,
                DSTemplateException("No template recipients found")
            )

            DSMDomain.getInstance().onlineEnvelope = null

            finish()
            return
        }
        // The non-null assertion holds here because a non-empty recipient list implies the
        // envelope is non-null.
        displayEnvelopeData(viewModel.envelope!!)
    }

    override fun onSendButtonClick(buttonText: String) {
        // Telemetry is cached before the create call starts.
        cacheTemplateScreenTelemetry(false)
        createEnvelopeAndLaunchOnlineSigning(buttonText)
    }


    override fun verifyRecipients(): Boolean {
        // Verify recipients to send data
        return verifyRecipients(isOffline = false, showToast = false)
    }

    //////////////////////////////////////////////////////////////
    // endregion
    // region LiveData
    //////////////////////////////////////////////////////////////

    /**
     * This method is used to initialize the live data observers
     */
    private fun initLiveDataObservers() {

        // This live data is used to listen to create envelope API response
        envelopeViewModel.createEnvelopeFromTemplateLiveDataWrapper.observe(this@UseOnlineEnvelopeActivity, { liveDataWrapper ->

            when (liveDataWrapper.status) {

                // If the API call is successful
                ResourceStatus.SUCCESS -> {

                    val envelopeCreateResponse: EnvelopeCreateResponse? =
                        liveDataWrapper.data

                    if (envelopeCreateResponse?.envelopeId == null || DSMDomain.getInstance().onlineSignListener == null) {
                        toggleBusy(false)
                        onlineUseTemplateListener?.onError(
                            envelopeCreateResponse?.envelopeId ?: templateId,
                            DSTemplateException("Unable to start online signing")
                        )
                        DSMDomain.getInstance().onlineEnvelope = null
                        finish()
                        return@observe
                    }

                    envelopeCreateResponse?.envelopeId?.let { envelopeId ->
                        var signingStarted = false
                        with(DSMCore.getInstance().telemetryDelegate) {
                            // Falls back to an empty string if no send click has stored a button
                            // text.
                            cacheButtonTapEvent(envelopeId, null, UseOnlineEnvelopeActivity::class.java.simpleName, buttonText ?: "")
                        }
                        // The sign listener is registered here, as checked above.
                        DSMDomain.getInstance().onlineSignListener?.handleSignOnline(
                            this@UseOnlineEnvelopeActivity,
                            envelopeId,
                            object : DSOnlineSigningListener {
                                override fun onStart(envelopeId: String) {
                                    signingStarted = true
                                    onlineUseTemplateListener?.onStart(envelopeId)
                                }

                                override fun onRecipientSigningSuccess(
                                    envelopeId: String,
                                    recipientId: String
                                ) {
                                    onlineUseTemplateListener?.onRecipientSigningSuccess(
                                        envelopeId,
                                        recipientId
                                    )
                                }

                                override fun onRecipientSigningError(
                                    envelopeId: String,
                                    recipientId: String,
                                    exception: DSSigningException
                                ) {
                                    onlineUseTemplateListener?.onRecipientSigningError(
                                        envelopeId,
                                        recipientId,
                                        DSTemplateException(exception.message)
                                    )
                                }

                                override fun onSuccess(envelopeId: String) {
                                    // Busy state is cleared before the listener is told, so the UI
                                    // is idle by the time callers react.
                                    toggleBusy(false)
                                    // Pass the success result to user
                                    onlineUseTemplateListener?.onComplete(
                                        envelopeId,
                                        !signingStarted
                                    )

                                    // Clear the online envelope
                                    DSMDomain.getInstance().onlineEnvelope = null

                                    // Success, cancel and error are the terminal outcomes. Each
                                    // one clears the online envelope and finishes the activity.
                                    finish()
                                }

                                override fun onCancel(envelopeId: String, recipientId: String) {
                                    toggleBusy(false)
                                    // Pass the cancel result to user
                                    onlineUseTemplateListener?.onCancel(envelopeId, recipientId)

                                    // Clear the online envelope
                                    DSMDomain.getInstance().onlineEnvelope = null

                                    finish()
                                }

                                override fun onError(
                                    envelopeId: String?,
                                    exception: DSSigningException
                                ) {
                                    toggleBusy(false)
                                    // Pass the error result to user
                                    onlineUseTemplateListener?.onError(
                                        envelopeId,
                                        DSTemplateException(exception.message)
                                    )

                                    // Clear the online envelope
                                    DSMDomain.getInstance().onlineEnvelope = null

                                    finish()
                                }

                            })
                    }
                }

                // If API call fails
                ResourceStatus.ERROR -> {
                    // No envelope exists on this path, so the error is reported against the
                    // template id.
                    toggleBusy(false)

                    // Pass the error response to user
                    onlineUseTemplateListener?.onError(
                        templateId,
                        DSTemplateException(liveDataWrapper.exception?.message)
                    )

                    // Clear the online envelope
                    DSMDomain.getInstance().onlineEnvelope = null

                    finish()
                }

                else -> { /* Other states are ignored */
                }
            }

        })
    }

    //////////////////////////////////////////////////////////////
    // endregion
    // region Private functions
    //////////////////////////////////////////////////////////////

    /**
     * This api is used to create envelope from template & launch the embedded / online signing experience
     */
    private fun createEnvelopeAndLaunchOnlineSigning(buttonText: String) {

        // UI events
        toggleBusy(true)

        // Saved for the telemetry event that is sent once the create response arrives.
        this.buttonText = buttonText

        // Call create envelope API
        envelopeViewModel.createEnvelopeFromTemplate(
            templateId!!,
            viewModel.envelope!!
        )
    }

    companion object {

        private val TAG = UseOnlineEnvelopeActivity::class.java.simpleName

        /**
         * This is used to get intent to host this activity with
         * the {@param} templateId is passed
         */
        fun getIntent(context: Context, templateId: String): Intent {

            // Put the templateId & pass it
            return Intent(
                context,
                UseOnlineEnvelopeActivity::class.java
            ).apply {
                // The key must match the one onCreate reads with getStringExtra.
                putExtra(UseEnvelopeActivity.PARAM_TEMPLATE_ID, templateId)
            }
        }
    }

    //////////////////////////////////////////////////////////////
    // endregion
}
