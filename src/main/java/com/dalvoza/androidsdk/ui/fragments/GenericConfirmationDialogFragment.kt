package com.dalvoza.androidsdk.ui.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.ui.R

/**
 * An instance of [DSIDialogFragment] that shows a general purpose alert that includes:
 * - Title of the confirmation alert
 * - Message of the confirmation alert
 * - Positive button
 * - Neutral button
 * - Negative button
 *
 * An instance can be created via the [newInstance] method with a [Bundle] that holds the
 * `title`, `message`, `positiveCTA`, `neutralCTA`, `negativeCTA`, `specificTag` and `cancellable`
 * fields.
 *
 * All fields are optional. If `positiveCTA` is not provided, `android.R.string.ok` is used.
 * If `specificTag` is not provided, [TAG] is passed to the button callbacks.
 *
 * Usage:
 *
 * - Making the activity implement the interface [IGenericConfirmationDialogInterface]
 *
 * ```
 * class MyClass ...,
 * GenericConfirmationDialogFragment.IGenericConfirmationDialogInterface {
 *
 * ...
 * }
 * ```
 *
 * - Build the fragment instance and show it to the user.
 *
 * ```
 * class MyClass: ... {
 *
 * ...
 *
 * private fun showGenericConfirmationDialogFragment() {
 * val fragment = GenericConfirmationDialogFragment.newInstance(
 * Bundle().apply {
 *          putString(GenericConfirmationDialogFragment.PARAM_TITLE, "Dialog Title")
 *          putString(GenericConfirmationDialogFragment.PARAM_MESSAGE, "This is the message")
 *          putString(GenericConfirmationDialogFragment.PARAM_POSITIVE_CTA, "POSITIVE OPTION")
 *          putString(GenericConfirmationDialogFragment.PARAM_NEUTRAL_CTA, "NEUTRAL OPTION")
 *          putString(GenericConfirmationDialogFragment.PARAM_NEGATIVE_CTA, "NEGATIVE OPTION")
 *          putString(GenericConfirmationDialogFragment.PARAM_SPECIFIC_TAG, "AN_EVENT_IDENTIFIER")
 *      }
 * )
 *
 * fragment.show(parentFragmentManager, "AN_EVENT_IDENTIFIER")
 * }
 *
 * ...
 *
 * override fun genericConfirmationPositiveAction(tag: String?) {
 * if(tag == "AN_EVENT_IDENTIFIER") {
 * /**
 * Callback for when the user interacted with the `positiveCTA`.
 * */
 * }
 * }
 *
 * override fun genericConfirmationNeutralAction(tag: String?) {
 * if(tag == "AN_EVENT_IDENTIFIER") {
 * /**
 * Callback for when the user interacted with the `neutralCTA`.
 * */
 * }
 * }
 *
 * override fun genericConfirmationNegativeAction(tag: String?) {
 * if(tag == "AN_EVENT_IDENTIFIER") {
 * /**
 * Callback for when the user interacted with the `negativeCTA`.
 * */
 * }
 * }
 *
 * override fun genericConfirmationBackPressed(tag: String?) {
 * if(tag == "AN_EVENT_IDENTIFIER") {
 * /**
 * Callback for when the user uses the Android back button.
 * */
 * }
 * }
 *
 * ...
 * }
 * ```
 */
class GenericConfirmationDialogFragment: DSIDialogFragment() {
    companion object {

        /**
         * Used both as the prefix of every PARAM key and as the default tag, so changing it
         * changes all the argument keys.
         */
        val TAG: String = "GenericConfirmationDialogFragment"

        /**
         * For example, this key is "GenericConfirmationDialogFragment.message".
         */
        val PARAM_MESSAGE = "$TAG.message"
        val PARAM_POSITIVE_CTA = "$TAG.positiveCTA"
        val PARAM_NEUTRAL_CTA = "$TAG.neutralCTA"
        val PARAM_NEGATIVE_CTA = "$TAG.negativeCTA"
        val PARAM_SPECIFIC_TAG = "$TAG.specificTag"
        val PARAM_TITLE = "$TAG.title"
        val PARAM_CANCELLABLE = "$TAG.cancellable"
        /**
         * The bundle becomes the fragment's arguments, which the framework restores when it
         * recreates the fragment. Every field in it is optional.
         */
        fun newInstance(params: Bundle): GenericConfirmationDialogFragment {
            return GenericConfirmationDialogFragment().apply {
                arguments = params
            }
        }
    }

    interface IGenericConfirmationDialogInterface {
        /**
         * Callback for when [GenericConfirmationDialogFragment]'s `positiveCTA` is clicked.
         *
         * @param tag A tag that uniquely identifies a [GenericConfirmationDialogFragment] instance.
         * */
        fun genericConfirmationPositiveAction(tag: String?)

        /**
         * Callback for when [GenericConfirmationDialogFragment]'s `neutralCTA` is clicked.
         *
         * @param tag A tag that uniquely identifies a [GenericConfirmationDialogFragment] instance.
         * */
        fun genericConfirmationNeutralAction(tag: String?)

        /**
         * Callback for when [GenericConfirmationDialogFragment]'s `negativeCTA` is clicked.
         *
         * @param tag A tag that uniquely identifies a [GenericConfirmationDialogFragment] instance.
         * */
        fun genericConfirmationNegativeAction(tag: String?)

        /**
         * Callback for when [GenericConfirmationDialogFragment] is cancelled or the back key is
         * pressed.
         *
         * @param tag A tag that uniquely identifies a [GenericConfirmationDialogFragment] instance.
         * */
        fun genericConfirmationBackPressed(tag: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard hidden on the host activity's window while this dialog is in
        // use.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireActivity() below would throw without an activity, so the plain default dialog is
        // returned instead.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState)
        }
        val appearance = DSMDomain.getInstance().appearance

        val builder = AlertDialog.Builder(
                requireActivity(),
                R.style.Theme_DocuSign_AlertDialog
        )
        arguments?.let {

            // The button callbacks receive this value. If it is absent, they receive TAG.
            val specificTag = it.getString(PARAM_SPECIFIC_TAG, TAG)

            it.getString(PARAM_TITLE)?.let { title ->
                builder.setTitle(getTextSpan(title, PARAM_TITLE))
            }

            it.getString(PARAM_MESSAGE)?.also { message ->
                builder.setMessage(getTextSpan(message, PARAM_MESSAGE))
            }

            //Click listeners for positive, neutral and negative buttons
            builder.setPositiveButton(it.getString(PARAM_POSITIVE_CTA, getString(android.R.string.ok))) { di, _ ->
                di.dismiss()
                // Only an activity that implements the interface is told about clicks. Otherwise
                // the click just closes the dialog.
                if (activity is IGenericConfirmationDialogInterface) {
                    (activity as IGenericConfirmationDialogInterface).genericConfirmationPositiveAction(specificTag)
                }
            }

            // The neutral and negative buttons are added only when their text is supplied. The
            // positive button is always added.
            it.getString(PARAM_NEUTRAL_CTA)?.also { neutralCTA ->
                builder.setNeutralButton(neutralCTA) { di, _ ->
                    di.dismiss()
                    if (activity is IGenericConfirmationDialogInterface) {
                        (activity as IGenericConfirmationDialogInterface).genericConfirmationNeutralAction(specificTag)
                    }
                }
            }

            it.getString(PARAM_NEGATIVE_CTA)?.also { negativeCTA ->
                builder.setNegativeButton(negativeCTA) { di, _ ->
                    di.dismiss()
                    if (activity is IGenericConfirmationDialogInterface) {
                        (activity as IGenericConfirmationDialogInterface).genericConfirmationNegativeAction(specificTag)
                    }
                }
            }

        }

        // The cancel and back callbacks receive the same tag as the buttons.
        val specificTag = arguments?.getString(PARAM_SPECIFIC_TAG, TAG)
        builder.setOnCancelListener {
            if (activity is IGenericConfirmationDialogInterface) {
                (activity as IGenericConfirmationDialogInterface).genericConfirmationBackPressed(specificTag)
            }
        }
        // Only ACTION_DOWN acts, so one back press notifies the activity once. The host is
        // notified even when the dialog stays open.
        builder.setOnKeyListener(DialogInterface.OnKeyListener { di, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // only dismiss when the dialog was made cancellable
                    if (arguments?.getBoolean(PARAM_CANCELLABLE, false) == true)
                        di.cancel()
                    if (activity is IGenericConfirmationDialogInterface) {
                        (activity as IGenericConfirmationDialogInterface).genericConfirmationBackPressed(specificTag)
                    }
                }
                // Consuming every back key event keeps the dialog's default back handling from
                // running.
                return@OnKeyListener true
            } else {
                return@OnKeyListener false
            }
        })
        val dialog = builder.create()
        // Touches outside never dismiss the dialog, whatever PARAM_CANCELLABLE says.
        dialog.setCanceledOnTouchOutside(false)
        // The dialog is cancellable when the key or the arguments are missing.
        dialog.setCancelable(arguments?.getBoolean(PARAM_CANCELLABLE, true)?: true)
        // The buttons can only be fetched once the dialog is shown. The guard returns when the
        // fragment is detached, so context is non-null below.
        dialog.setOnShowListener {
            //use the appearance's action bar color, or the default blue
            if(!isAdded || context == null) return@setOnShowListener

            // Uses the appearance's action bar color if there is one, and R.color.ds_light_blue
            // otherwise.
            val mainColor = appearance?.actionBarColor?.color
                ?: ContextCompat.getColor(context!!, R.color.ds_light_blue)
            val positiveCTA = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveCTA.setTextColor(mainColor)
            // Keeps the caller's casing of the button text.
            positiveCTA.isAllCaps = false

            val negativeCTA = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            negativeCTA.setTextColor(mainColor)
            negativeCTA.isAllCaps = false

            val neutralCTA = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            neutralCTA.setTextColor(mainColor)
            neutralCTA.isAllCaps = false

        }

        return dialog
    }

    /**
     * Shows the [GenericConfirmationDialogFragment], allowing the caller to choose the [FragmentManager]
     * that will be used to display the dialog.
     *
     * @param manager The [FragmentManager] to handle the fragment's transactions.
     */
    fun show(manager: FragmentManager) {
        super.show(manager, TAG)
    }

    private fun getTextSpan(text: String, param: String): SpannableStringBuilder {
        // Side effect: each call also sets the activity window's background to ds_off_white.
        activity?.window?.setBackgroundDrawableResource(R.color.ds_off_white)
        // Any param other than the title gets the message text color.
        val color = when (param) {
            PARAM_TITLE -> R.color.ds_dialog_message_title
            PARAM_MESSAGE -> R.color.ds_dialog_message_text
            else -> R.color.ds_dialog_message_text
        }
        val tvForegroundColorSpan = ForegroundColorSpan(
            ResourcesCompat.getColor(resources, color, null)
        )
        val content = SpannableStringBuilder(text)
        // The span covers the whole text, so for "Delete?" it spans 0 to 7. Exclusive edges mean
        // text inserted at either end stays uncolored.
        content.setSpan(
            tvForegroundColorSpan,
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return content

    }
}
