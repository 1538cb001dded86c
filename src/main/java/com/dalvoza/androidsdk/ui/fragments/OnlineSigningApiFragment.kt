package com.dalvoza.androidsdk.ui.fragments

import com.dalvoza.androidsdk.domain.models.SigningApiAdoptSignatureTabDetails
import com.dalvoza.androidsdk.domain.models.SigningApiConsumerDisclosure
import com.dalvoza.androidsdk.domain.models.SigningApiDeclineOptions

/**
 * Base fragment for online signing, holding its callback interface and tab types.
 */
abstract class OnlineSigningApiFragment: WebViewFragment() {
    /**
     * A host that takes these callbacks must also meet DSIFragment.IDSIFragment, which this
     * interface extends. Several callbacks pass back the OnlineSigningFragment instance, so the
     * host can act on the fragment that raised the event.
     */
    interface IOnlineSigningApiFragment: DSIFragment.IDSIFragment {
        /**
         * Called when a signature or initials adoption is requested.
         *
         * @param signingFragment The current OnlineSigningFragment instance.
         * @param signatureOrInitialsTab The details of the tab to adopt.
         * */
        fun signingAdoptSignatureOrInitials(
            signingFragment: OnlineSigningFragment,
            signatureOrInitialsTab: SigningApiAdoptSignatureTabDetails?
        )
        /**
         * Called when consent is requested.
         * @param signingFragment The current OnlineSigningFragment instance.
         * @param consumerDisclosure consumer disclosure for the current session
         * */
        fun signingConsumerDisclosureConsentRequested(
            signingFragment: OnlineSigningFragment,
            consumerDisclosure: SigningApiConsumerDisclosure?
        )
        /**
         * Called when the decline action is requested.
         * @param declineOptions options for decline action
         * */
        fun signingDeclineRequested(declineOptions: SigningApiDeclineOptions?)
        /**
         * Called when the signing was declined.
         * */
        fun signingDeclined()
        /**
         * Called when the signing was canceled.
         * */
        fun signingCanceled()
        /**
         * Called when the signing was completed.
         * */
        fun signingFinished()
        /**
         * Called when an error occurred, [errorMessage] will have the cause of error.
         * */
        fun finishSigningWithError(errorMessage: String?)
        /**
         * Called when the form fields have been found.
         * @param signingFragment The current OnlineSigningFragment instance.
         * */
        fun signingFoundFormFields(signingFragment: OnlineSigningFragment)
        /**
         * Called when the in-person signer email input is required.
         * */
        fun signingInPersonSignerEmailRequested(signingFragment: OnlineSigningFragment)
        /**
         * Called after a signature or initials has been adopted.
         * */
        fun signingSignatureOrInitialsAdopted()
        /**
         * Called when the canDecline property of the current signing session is changed.
         * @param canDecline The state of the canDecline property of the current signing session.
         * */
        fun signingCanDeclineChanged(canDecline: Boolean)
        /**
         * Called when the access code failed.
         * */
        fun signingFailedAccessCode()
        /**
         * Used to cache signing render telemetry event.
         *
         * @param loadEndTime The time the load ended.
         * */
        fun cacheSigningRenderTelemetryEvent(loadEndTime: Long)
        /**
         * Called when the signing has to be restarted.
         *
         * @param signingFragment The current OnlineSigningFragment instance.
         * */
        fun restartSigning(signingFragment: OnlineSigningFragment)
        /**
         * Called when the menu options have to be updated.
         */
        fun updateMenuOptions()
    }
    /**
     * Types of signing tabs
     * */
    enum class DSSigningApiTabType {
        /**
         * The declaration order fixes each constant's ordinal, with NONE at 0. Inserting or
         * reordering constants shifts the ordinals of every constant after the change, and also
         * changes the values() order.
         */
        NONE,
        SIGN_HERE,
        INITIAL_HERE,
        FULL_NAME,
        DATE_SIGNED,
        TEXT_MULTILINE,
        CHECKBOX,
        COMPANY,
        TITLE
    }
}
