package com.dalvoza.androidsdk.ui.fragments

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

abstract class DSIFragment : Fragment() {

    interface IDSIFragment {
        fun setTitle(title: String)
        fun setSubTitle(subTitle: String)
    }

    /**
     * Generates and displays a [GenericConfirmationDialogFragment] with the provided parameters
     * @param [fragmentManager] The [FragmentManager] to display the [DialogFragment] on
     * @param [tag] The optional specific tag which can uniquely identify this instance
     * @param [title] Title of the AlertDialog
     * @param [message] Message for the AlertDialog
     * @param [positive] Text for positive button
     * @param [negative] Text for negative button
     * @param [neutral] Text for neutral button
     * @param [cancellable] True if this dialog is cancellable, false otherwise
     * @return [GenericConfirmationDialogFragment] generated and displayed for user response
     */
    fun displayDialog(
        fragmentManager: FragmentManager,
        tag: String?,
        title: String?,
        message: String?,
        positive: String,
        negative: String?,
        neutral: String? = null,
        cancellable: Boolean? = null
    ): GenericConfirmationDialogFragment {
        // Only non-null arguments are written, so a missing key means the caller passed null; the
        // positive label is always present.
        val args = Bundle().apply {
            tag?.let { putString(GenericConfirmationDialogFragment.PARAM_SPECIFIC_TAG, it) }
            title?.let { putString(GenericConfirmationDialogFragment.PARAM_TITLE, it) }
            message?.let { putString(GenericConfirmationDialogFragment.PARAM_MESSAGE, it) }
            putString(GenericConfirmationDialogFragment.PARAM_POSITIVE_CTA, positive)
            negative?.let { putString(GenericConfirmationDialogFragment.PARAM_NEGATIVE_CTA, it) }
            neutral?.let { putString(GenericConfirmationDialogFragment.PARAM_NEUTRAL_CTA, it) }
            // A null cancellable writes no key at all, which is not the same as writing false.
            cancellable?.let { putBoolean(GenericConfirmationDialogFragment.PARAM_CANCELLABLE, it) }
        }
        // The dialog is already showing on fragmentManager when it is returned.
        return GenericConfirmationDialogFragment.newInstance(args)
            .also {
                it.show(fragmentManager)
            }
    }
}
