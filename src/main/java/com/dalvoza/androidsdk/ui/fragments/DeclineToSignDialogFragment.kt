/*
 * Shows a dialog where a signer declines to sign, picking a listed reason or typing one, and can
 * tick a box to withdraw consent. newInstance packs the decline options into the arguments bundle,
 * and onCreate reads them back and resolves the callback. onCreateView builds the list, text
 * field, checkbox and buttons, and checks the input on confirm before it reports to the callback.
 * Tapping a list row copies that reason into the text field, so the field's text is the reason
 * that confirm sends. onViewCreated then styles the dialog window and title.
 */
package com.dalvoza.androidsdk.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.models.SigningApiDeclineOptions
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.adapters.DeclineReasonAdapter
import com.google.android.material.textfield.TextInputLayout
import android.content.res.ColorStateList

/**
 * Reports through IDeclineToSignInterface. The confirm handler reads every field set in onCreate,
 * so onCreate must run before any button is pressed.
 */
class DeclineToSignDialogFragment : DSIDialogFragment() {

    private lateinit var callback: IDeclineToSignInterface
    /**
     * Still null before onCreate. onCreate replaces a missing list with an empty one, so later
     * code can use the !! operator on it.
     */
    private var reasonChoices: ArrayList<String>? = null
    /**
     * The field starts false, but onCreate falls back to true for this flag and for
     * canUseOwnReason when the bundle lacks the key.
     */
    private var reasonIsRequired = false
    private var canUseOwnReason = false
    private var canWithdrawConsent = false


    private lateinit var reasonChoicesListView: ListView
    private lateinit var reasonChoicesError: TextView

    private lateinit var customReasonEditText: EditText
    private lateinit var customReasonLayout: TextInputLayout

    private lateinit var withdrawConsentCheckbox: CheckBox

    companion object {

        val TAG = DeclineToSignDialogFragment::class.java.simpleName

        private val PARAM_REASON_CHOICES = TAG + ".reasonChoices"
        private val PARAM_REASON_IS_REQUIRED = TAG + ".reasonIsRequired"
        private val PARAM_CAN_USE_OWN_REASON = TAG + ".canUseOwnReason"
        private val PARAM_CAN_WITHDRAW_CONSENT = TAG + ".canWithdrawConsent"

        /**
         * The choices are copied into an ArrayList because Bundle.putStringArrayList takes only
         * that type.
         */
        fun newInstance(callback: IDeclineToSignInterface, declineOptions: SigningApiDeclineOptions): DeclineToSignDialogFragment {
            val fragment = DeclineToSignDialogFragment()
            val bundle = Bundle()
            val choices = ArrayList<String>()
            choices.addAll(declineOptions.reasonChoices)
            bundle.putStringArrayList(PARAM_REASON_CHOICES, choices)
            bundle.putBoolean(PARAM_REASON_IS_REQUIRED, declineOptions.reasonIsRequired)
            bundle.putBoolean(PARAM_CAN_USE_OWN_REASON, declineOptions.canUseOwnReason)
            bundle.putBoolean(PARAM_CAN_WITHDRAW_CONSENT, declineOptions.canWithdrawConsent)
            fragment.arguments = bundle
            // newInstance sets callback on the instance rather than in the arguments bundle, and
            // both buttons call it. An instance the framework recreates takes its activity instead.
            fragment.callback = callback

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When newInstance did not set the callback, the host activity must implement the
        // interface. If it does not, the cast throws ClassCastException.
        if (!::callback.isInitialized) {
            callback = requireActivity() as IDeclineToSignInterface
        }
        if (arguments != null) {
            reasonChoices = requireArguments().getStringArrayList(PARAM_REASON_CHOICES)
            reasonIsRequired = requireArguments().getBoolean(PARAM_REASON_IS_REQUIRED, true)
            canUseOwnReason = requireArguments().getBoolean(PARAM_CAN_USE_OWN_REASON, true)
            canWithdrawConsent = requireArguments().getBoolean(PARAM_CAN_WITHDRAW_CONSENT, false)
        }
        // This keeps reasonChoices non-null when there are no arguments or the key is absent.
        if (reasonChoices == null) {
            reasonChoices = ArrayList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.ds_decline_to_sign_fragment, container, false)
        reasonChoicesError = rootView.findViewById(R.id.decline_error)
        reasonChoicesListView = rootView.findViewById(R.id.decline_reason_choices)
        // The list is hidden when there are no choices. The confirm check that asks for a list
        // choice is then skipped too.
        reasonChoicesListView.visibility = if (reasonChoices != null && reasonChoices!!.size > 0) View.VISIBLE else View.GONE
        // The header row goes in before setAdapter is called below, so it sits at position 0.
        if (reasonChoicesListView.getAdapter() == null) {
            val sectionHeaderRow = View.inflate(activity, R.layout.ds_list_section_header, null)
            val textView = sectionHeaderRow.findViewById<TextView>(R.id.text)
            textView.setText(R.string.ds_consumer_disclosure_decline_select_a_reason)
            reasonChoicesListView.addHeaderView(sectionHeaderRow, null, false)
        }
        val activity = activity
        if (activity != null) {
            // A local non-null copy is taken so the click lambda can index it without the !!
            // operator.
            val reasonChoices: ArrayList<String>? = reasonChoices
            if (reasonChoices != null) {
                val adapter = DeclineReasonAdapter(activity, reasonChoices)
                reasonChoicesListView.setAdapter(adapter)
                // The list has a header row, so positions are shifted by one
                reasonChoicesListView.setOnItemClickListener { parent, view, position, id ->
                    val reasonIndex = position - 1
                    // For example, tapping the first reason gives position 1 and index 0. The
                    // field takes the text even when it is hidden because canUseOwnReason is
                    // false, so confirm still sends the chosen reason.
                    customReasonEditText.setText(reasonChoices.get(reasonIndex))
                    reasonChoicesError.visibility = View.GONE
                    adapter.setIndexSelected(reasonIndex)
                    adapter.notifyDataSetChanged()
                }
            }
        }
        customReasonLayout = rootView.findViewById(R.id.decline_custom_reason_wrapper)
        customReasonEditText = rootView.findViewById(R.id.decline_custom_reason)
        customReasonEditText.visibility = if (canUseOwnReason) View.VISIBLE else View.GONE
        customReasonEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every text change, including the setText from a row tap, calls
                // dispatchSetSelected(false) on the list.
                reasonChoicesListView.dispatchSetSelected(false)
            }
        })

        withdrawConsentCheckbox = rootView.findViewById(R.id.decline_withdraw_consent)
        withdrawConsentCheckbox.visibility = if (canWithdrawConsent) View.VISIBLE else View.GONE

        val confirmButton: Button = rootView.findViewById(R.id.confirm_btn)
        confirmButton.setOnClickListener {
            val textReason = if (customReasonEditText.text != null) customReasonEditText.text.toString() else null
            // With a required reason, two choices and an empty field, the list error shows and
            // nothing is sent. The error hides again once a row is tapped.
            if (reasonIsRequired && reasonChoices!!.size > 0 && (textReason == null || textReason.isEmpty())) {
                reasonChoicesError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // This check runs even when the list is empty. A required reason that
            // DSMUtils.hasSignificantCharacters rejects puts an error on the text field instead.
            if (reasonIsRequired && !DSMUtils.hasSignificantCharacters(textReason)) {
                customReasonEditText.error = getString(R.string.ds_error_must_contain_characters)
                return@setOnClickListener
            }
            // The special-character check runs whether or not a reason is required, so an optional
            // reason can still block confirm.
            if (textReason != null && DSMUtils.hasSpecialCharacters(textReason)) {
                customReasonEditText.error = getString(R.string.ds_error_must_not_contain_special_char)
                return@setOnClickListener
            }
            // A hidden checkbox counts as not ticked, whatever its state.
            val accepted = if (canWithdrawConsent) withdrawConsentCheckbox.isChecked else false

            // The fragment passes itself to the callback. This code does not dismiss the dialog
            // after it reports.
            callback.declineToSignDeclined(this@DeclineToSignDialogFragment, textReason, accepted)
        }
        val cancelButton : Button = rootView.findViewById(R.id.cancel_btn)
        cancelButton.setOnClickListener {
            // Cancel skips all checks and sends neither a reason nor a consent value.
            callback.declineToSignCanceled(this@DeclineToSignDialogFragment)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When the fragment has no dialog, all this styling is skipped, including the hint colour
        // below.
        val dialog = dialog
        if (dialog != null) {
            var window = dialog.window
            if (window != null) {
                window.setBackgroundDrawableResource(R.color.ds_off_white)
            }
            val span = ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.ds_dark_grey_text, null))
            val title = getString(R.string.ds_decline_to_sign)
            val styledTitle = SpannableStringBuilder(title)
            // The colour span covers the whole title, from 0 to its length.
            styledTitle.setSpan(span, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            dialog.setTitle(styledTitle)

            customReasonLayout.defaultHintTextColor = ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.ds_more_darker_grey, null))
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Callback interface.
     */
    interface IDeclineToSignInterface {
        /**
         * reason is the text field content and may be empty when no reason is required.
         * consentWithdrawn is false whenever the checkbox is hidden.
         */
        fun declineToSignDeclined(declineFragment: DeclineToSignDialogFragment?, reason: String?, consentWithdrawn: Boolean)
        fun declineToSignCanceled(declineFragment: DeclineToSignDialogFragment?)
    }

}
