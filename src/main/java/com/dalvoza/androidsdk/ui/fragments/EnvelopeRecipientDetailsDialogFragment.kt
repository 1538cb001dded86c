/*
 * Shows a full-screen dialog for editing one envelope recipient's name, host name and email.
 * newInstance packs the recipient into the argument bundle, and onCreateView reads it back, binds
 * the views, picks hints by recipient type, prefills the fields and wires the close, done and
 * add-me buttons. The done button checks the fields and checks for duplicates against the list the
 * host activity gives through IEnvelopeRecipientCallback. It then reports the edit to that
 * activity and dismisses. If the activity does not implement the callback, the duplicate check is
 * skipped and the edit is not reported, but the dialog still closes.
 */
package com.dalvoza.androidsdk.ui.fragments

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.TemplateUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.util.BrandingUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.ArrayList

class EnvelopeRecipientDetailsDialogFragment : DSIDialogFragment() {

    /**
     * Implemented by the host activity. recipients is the list used for the duplicate check. For
     * an in-person signer, the email passed to recipientEdited is the host's email.
     */
    interface IEnvelopeRecipientCallback {
        val recipients: List<DSEnvelopeRecipient>
        @Throws(DSMException::class, DSAuthenticationException::class)
        fun recipientEdited(recipientId: String, signerName: String, hostName: String? = null, email: String)
    }

    /**
     * Bound in onCreateView, so these must not be touched before the view is inflated.
     */
    private lateinit var dialogCloseImageButton: ImageButton
    private lateinit var dialogDoneImageButton: ImageButton
    private lateinit var signerNameEditText: TextInputEditText
    private lateinit var hostNameEditText: TextInputEditText
    private lateinit var emailEditText: TextInputEditText
    private lateinit var addMeButton: Button
    private lateinit var hostNameTextLayout: TextInputLayout
    private lateinit var emailTextLayout: TextInputLayout
    private lateinit var nameTextLayout: TextInputLayout
    private lateinit var toolbarViewGroup: ViewGroup
    private lateinit var toolbarTitle: TextView
    private lateinit var toolbarLogo: ImageView

    /**
     * Copied from the arguments in onCreateView and null until then.
     */
    private var recipientId: String? = null
    private var recipientType: DSRecipientType? = null
    private var signerName: String? = null
    private var email: String? = null
    private var hostName: String? = null
    private var hostEmail: String? = null
    private var routingOrder: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A transparent window background lets the inflated layout's own background show instead
        // of the dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.ds_template_recipient_details_dialog_fragment, container, false)
        dialogCloseImageButton = view.findViewById(R.id.ds_recipient_details_close_image_button)
        dialogDoneImageButton = view.findViewById(R.id.ds_recipient_details_done_image_button)
        signerNameEditText = view.findViewById(R.id.ds_recipient_details_signer_name_edit_text)
        hostNameEditText = view.findViewById(R.id.ds_recipient_details_host_name_edit_text)
        emailEditText = view.findViewById(R.id.ds_recipient_details_email_edit_text)
        addMeButton = view.findViewById(R.id.ds_recipient_details_add_me_button)
        hostNameTextLayout = view.findViewById(R.id.ds_recipient_details_host_name_text_layout)
        emailTextLayout = view.findViewById(R.id.ds_recipient_email_text_layout)
        nameTextLayout = view.findViewById(R.id.ds_recipient_name_text_layout)
        toolbarViewGroup = view.findViewById(R.id.toolbar)
        toolbarTitle = view.findViewById(R.id.ds_recipient_details_title)
        toolbarLogo = view.findViewById(R.id.ds_recipient_details_toolbar_logo)

        // Keep a stable layout with a transparent, non-translucent status bar
        dialog?.window?.decorView?.systemUiVisibility =
            dialog?.window?.decorView?.systemUiVisibility?.or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                ?: View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // The status bar color set on the next line has effect only once translucent status is
        // cleared.
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        dialog?.window?.statusBarColor = Color.TRANSPARENT

        // Runs after the toolbar views are bound, and may replace the transparent status bar color
        // set just above with the appearance's color.
        applyBranding()
        val appearance = DSMDomain.getInstance().appearance
        BrandingUtils.applyToolBarButtonStyle(appearance, addMeButton)

        // Without arguments the dialog closes at once and returns the view with no listeners
        // attached.
        if (arguments == null) {
            DSMLog.e(TAG, "No bundle arguments, closing fragment")
            dismissAllowingStateLoss()
            return view
        }
        recipientId = arguments?.getString(PARAM_RECIPIENT_ID)
        recipientType = arguments?.getSerializable(PARAM_RECIPIENT_TYPE) as DSRecipientType
        signerName = arguments?.getString(PARAM_SIGNER_NAME, null)
        email = arguments?.getString(PARAM_RECIPIENT_EMAIL, null)
        hostName = arguments?.getString(PARAM_HOST_NAME, null)
        hostEmail = arguments?.getString(PARAM_HOST_EMAIL, null)
        // Falls back to 1 when newInstance stored no routing order because the recipient's was
        // null.
        routingOrder = arguments?.getInt(PARAM_RECIPIENT_ROUTING_ORDER, 1)
        if (recipientId == null || recipientType == null) {
            DSMLog.e(TAG, "No recipient id, closing fragment")
            dismissAllowingStateLoss()
            return view
        }
        // For an in-person signer, the name field holds the signer, the host-name field is shown
        // and the email field holds the host's email.
        if (recipientType == DSRecipientType.IN_PERSON_SIGNER) {
            hostNameTextLayout.visibility = View.VISIBLE
            nameTextLayout.hint = getString(R.string.ds_template_recipient_signer_name)
            emailTextLayout.hint = getString(R.string.ds_template_recipient_host_email)
        } else {
            hostNameTextLayout.visibility = View.GONE
            nameTextLayout.hint = getString(R.string.ds_template_recipient_full_name)
            emailTextLayout.hint = getString(R.string.ds_template_recipient_email)
        }
        // The same grey hint color is applied to all three layouts, so hints look alike whatever
        // the recipient type.
        val hintColor = ResourcesCompat.getColor(resources, R.color.ds_more_darker_grey, null)
        emailTextLayout.defaultHintTextColor = ColorStateList.valueOf(hintColor)
        nameTextLayout.defaultHintTextColor = ColorStateList.valueOf(hintColor)
        hostNameTextLayout.defaultHintTextColor = ColorStateList.valueOf(hintColor)

        if (!signerName.isNullOrEmpty()) signerNameEditText.setText(signerName)
        if (!hostName.isNullOrEmpty()) hostNameEditText.setText(hostName)
        if (!email.isNullOrEmpty()) emailEditText.setText(email)
        // Runs after the email prefill, so when both are set the host email fills the single email
        // field.
        if (!hostEmail.isNullOrEmpty()) emailEditText.setText(hostEmail)
        dialogCloseImageButton.setOnClickListener {
            dismissAllowingStateLoss()
        }
        dialogDoneImageButton.setOnClickListener {
            val enteredSignerName = signerNameEditText.text?.toString()?.trim()
            val enteredHostName = hostNameEditText.text?.toString()?.trim()
            val enteredEmail = emailEditText.text?.toString()?.trim()
            // Every field is checked before returning, so all errors show at once and fixed fields
            // have their old error cleared.
            var hasErrors = false
            if (enteredSignerName.isNullOrEmpty()) {
                nameTextLayout.isErrorEnabled = true
                nameTextLayout.error = getString(R.string.ds_template_name_invalid)
                hasErrors = true
            } else {
                nameTextLayout.error = null
                nameTextLayout.isErrorEnabled = false
            }
            // A host name is required only for in-person signers; for other types any earlier
            // error on that field is cleared.
            if (recipientType == DSRecipientType.IN_PERSON_SIGNER && enteredHostName.isNullOrEmpty()) {
                hostNameTextLayout.isErrorEnabled = true
                hostNameTextLayout.error = getString(R.string.ds_template_name_invalid)
                hasErrors = true
            } else {
                hostNameTextLayout.error = null
                hostNameTextLayout.isErrorEnabled = false
            }
            val isValidEmail = enteredEmail.isValidEmail()
            if (!isValidEmail) {
                emailTextLayout.isErrorEnabled = true
                emailTextLayout.error = getString(R.string.ds_template_email_invalid)
                hasErrors = true
            } else {
                emailTextLayout.error = null
                emailTextLayout.isErrorEnabled = false
            }
            if (hasErrors) {
                return@setOnClickListener
            }

            // Stays empty when the activity lacks the callback, which turns the duplicate check
            // below into a no-op.
            var recipients: List<DSEnvelopeRecipient> = ArrayList()
            (activity as? IEnvelopeRecipientCallback)?.let {
                recipients = it.recipients
            }

            var isDuplicate = false
            if (recipients.isNotEmpty()) {
                val builder = DSEnvelopeRecipient.Builder()
                // Builder validation is off because the temporary recipient exists only to be
                // compared and is never passed on.
                builder.validate = false
                val tempRecipient =
                    builder
                        .recipientId(recipientId!!)
                        .signerName(enteredSignerName ?: "")
                        .hostName(enteredHostName ?: "")
                        .type(recipientType!!)
                        .routingOrder(routingOrder ?: 1)
                        .build()
                // The entered email is stored on the same property it was prefilled from, so the
                // comparison matches how the list holds it.
                if (recipientType == DSRecipientType.IN_PERSON_SIGNER) {
                    tempRecipient.hostEmail = enteredEmail
                } else {
                    tempRecipient.email = enteredEmail
                }
                recipients.forEach {
                    // The entry with the same id is the recipient being edited, so it is skipped.
                    // For example, saving recipient "1" unchanged does not match its own entry.
                    if (tempRecipient.recipientId != it.recipientId &&
                        TemplateUtils.isDuplicateRecipient(it, tempRecipient)
                    ) {
                        isDuplicate = true
                    }
                }
            }

            // A duplicate leaves the dialog open with the entered values so the user can change
            // them.
            if (isDuplicate) {
                Toast.makeText(context, "Recipient already exists.", Toast.LENGTH_LONG)
                    .show()
            } else {
                (activity as? IEnvelopeRecipientCallback)?.let {
                    // The non-null assertions hold here because validation passed: the name and
                    // email are non-empty and the id was checked in onCreateView. The host name
                    // may be an empty string for types that are not in-person.
                    it.recipientEdited(recipientId!!, enteredSignerName!!, enteredHostName, enteredEmail!!)
                }

                // Reached only after recipientEdited returns.
                dismiss()
            }
        }
        // Fills the fields from the signed-in user. For an in-person signer the user is the host,
        // so the name goes to the host-name field, and the email field gets the user's email
        // either way.
        addMeButton.setOnClickListener {
            context?.let {
                val user = AuthUtils.getAuthUser().user
                emailEditText.setText(user.email)
                if (recipientType == DSRecipientType.IN_PERSON_SIGNER) {
                    hostNameEditText.setText(user.name)
                } else {
                    signerNameEditText.setText(user.name)
                }
            }
        }
        return view
    }

    /**
     * Stretches the dialog window to the full screen each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        dialog?.apply {
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }
    }

    private fun CharSequence?.isValidEmail(): Boolean {
        return !isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

    /***
     * Applies the configured appearance to the toolbar, status bar, logo and title
     */
    private fun applyBranding() {
        // The toolbar first gets the default color from resources. Each appearance setting then
        // overrides only when it is non-null, so a missing appearance leaves the defaults in
        // place.
        val appearance = DSMDomain.getInstance().appearance

        // Toolbar
        toolbarViewGroup.background = ColorDrawable(
            ResourcesCompat.getColor(
                toolbarViewGroup.resources,
                R.color.ds_toolbar_color,
                null
            )
        )

        appearance?.actionBarColor?.apply {
            toolbarViewGroup.setBackgroundColor(color)
        }

        // Status bar
        appearance?.statusBarColor?.apply {
            // Window status bar colors need Lollipop or later, so on older releases the configured
            // color is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = dialog?.window
                window?.statusBarColor = color
            }
        }

        // The logo is shown only when the appearance supplies one; otherwise it keeps the
        // visibility set in the layout.
        appearance?.actionBarLogo?.apply {
            toolbarLogo.setImageDrawable(this)
            toolbarLogo.visibility = View.VISIBLE
        }

        appearance?.actionBarTitleTextColor?.apply {
            toolbarTitle.setTextColor(color)
        }
    }

    companion object {
        /**
         * Also used as the prefix of every argument key below.
         */
        private const val TAG = "EnvelopeRecipientDetailsDialogFragment"
        private val PARAM_RECIPIENT_ID = TAG + "param_recipient_id"
        private val PARAM_SIGNER_NAME = TAG + "param_signer_name"
        private val PARAM_RECIPIENT_EMAIL = TAG + "param_recipient_email"
        private val PARAM_HOST_NAME = TAG + "param_host_name"
        private val PARAM_RECIPIENT_TYPE = TAG + "param_recipient_type"
        private val PARAM_HOST_EMAIL = TAG + "param_host_email"
        private val PARAM_RECIPIENT_ROUTING_ORDER = TAG + "param_recipient_routing_order"

        /**
         * Creates the dialog with the recipient's fields stored as arguments, which onCreateView
         * reads back under the same keys.
         */
        fun newInstance(recipient: DSEnvelopeRecipient): EnvelopeRecipientDetailsDialogFragment {
            val fragment = EnvelopeRecipientDetailsDialogFragment()
            val args = Bundle()
            args.putString(PARAM_RECIPIENT_ID, recipient.recipientId)
            args.putString(PARAM_SIGNER_NAME, recipient.signerName)
            args.putString(PARAM_RECIPIENT_EMAIL, recipient.email)
            args.putString(PARAM_HOST_NAME, recipient.hostName)
            // Stored as a Serializable and read back with a cast to DSRecipientType in
            // onCreateView.
            args.putSerializable(PARAM_RECIPIENT_TYPE, recipient.type)
            args.putString(PARAM_HOST_EMAIL, recipient.hostEmail)
            // The routing order is stored only when present and is converted with toInt, so a null
            // leaves the key out and the default of 1 applies when read.
            recipient.routingOrder?.let {
                args.putInt(PARAM_RECIPIENT_ROUTING_ORDER, it.toInt())
            }
            fragment.arguments = args
            return fragment
        }
    }
}
