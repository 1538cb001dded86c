/*
 * Shows a dialog that loads one envelope recipient through ConfirmSignerViewModel and asks that
 * person to confirm they are the intended signer. The dialog shows the recipient's name, intro
 * text, a consent statement, a link to the consumer disclosure, an email field for some
 * recipients, and an optional private message. newInstance packs the arguments into a Bundle.
 * onCreate picks a theme and registers the LiveData observer. onCreateView binds the views, checks
 * the arguments and requests the recipient. A SUCCESS result fills in the views and wires up the
 * Begin Signing button. Dismissing the dialog emits the loaded recipient on
 * beginSigningClickObservable through the listener set in onResume.
 */
package com.dalvoza.androidsdk.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProviders

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.models.PrivateMessage
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.ConsumerDisclosureActivity
import com.dalvoza.androidsdk.ui.activities.OnlineSigningActivity
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.util.BrandingUtils
import com.dalvoza.androidsdk.ui.util.UIUtils
import com.dalvoza.androidsdk.ui.viewmodels.ConfirmSignerViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Confirms that the signer is authorized to view and sign an envelope. It displays information
 * about an intended signer, and requests confirmation. It allows the signer to enter certain
 * information such as an email address.
 */
internal class ConfirmSignerDialogFragment : DSIDialogFragment(), IDisposableHandler {

    /**
     * Marker for host activities: when the host implements it, onCreateView and onResume call
     * setTitle, which is inherited from IDSIDialogFragment.
     */
    interface IConfirmSignerFragment : DSIDialogFragment.IDSIDialogFragment

    /**
     * Pushed to the host in onResume, but only when it is non-null and the host is an
     * OnlineSigningActivity.
     */
    var subTitle: String? = null

    var title: String? = null

    /**
     * Backs the three IDisposableHandler methods at the end of the class; onDestroyView clears it.
     */
    private val disposableHandler = CompositeDisposableHandler()

    /**
     * Created in onCreate, so it exists before onCreateView calls getRecipient on it.
     */
    private lateinit var viewmodel: ConfirmSignerViewModel

    /**
     * These lateinit views are bound in onCreateView. The LiveData observer uses the fragment as
     * its owner, so it receives values only once the fragment is started, and by then these views
     * are bound.
     */
    private lateinit var recipientNameTextView: TextView
    private lateinit var recipientIntroTextView: TextView
    private lateinit var recipientEmailTextInputLayout: TextInputLayout
    private lateinit var recipientEmailEditText: TextInputEditText
    private lateinit var consentAgreeTextView: TextView
    private lateinit var consumerDisclosureTextView: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Made visible only by displayPrivateMessage.
     */
    private lateinit var privateMessageLayout: ViewGroup
    private lateinit var privateMessageTextView: TextView
    /**
     * Shown only when the private message text is cut off with an ellipsis.
     */
    private lateinit var privateMessageReadMoreTextView: TextView

    /**
     * Gets its click handler only after a recipient loads successfully.
     */
    private lateinit var beginSigningButton: Button

    // parameters that describe the envelope being signed:
    private var envelopeId: String? = null
    /**
     * Validation only checks this for null, so an empty string passes, unlike envelopeId,
     * companyName and the disclosure text.
     */
    private var recipientId: String? = null
    private var companyName: String? = null
    /**
     * Forwarded unchanged to ConsumerDisclosureActivity when the disclosure link is tapped.
     */
    private var disclosureAgreement: String? = null
    /**
     * Never read from arguments; only setEnvelopeName fills it. While it is null, the host title
     * falls back to the begin-signing string.
     */
    private var envelopeName: String? = null

    // recipient being confirmed
    private var recipient: DSEnvelopeRecipient? = null

    /**
     * Emits the loaded recipient, including any email edited in the dialog, each time the dialog
     * is dismissed after loading. A PublishSubject does not replay, so subscribers must attach
     * before the dismissal.
     */
    private val beginSigningClickSubject: PublishSubject<DSEnvelopeRecipient> = PublishSubject.create()
    /**
     * Typed as Observable so callers can subscribe but cannot push events.
     */
    val beginSigningClickObservable: Observable<DSEnvelopeRecipient>
        get() = beginSigningClickSubject

    /**
     * Emits the sender name, company name and full message text when the read-more link is tapped.
     */
    private val privateMessageReadMoreClickSubject: PublishSubject<PrivateMessage> = PublishSubject.create()
    val privateMessageReadMoreClickObservable: Observable<PrivateMessage>
        get() = privateMessageReadMoreClickSubject

    /**
     * Overwritten whenever arguments exist. getBoolean has no default there, so a missing key
     * gives false.
     */
    private var isOfflineSigning = true

    /**
     * Both the field and the getBoolean default are true, matching the default in newInstance.
     */
    private var isSignerAlsoSender = true

    /**
     * Filled into the requested-your-signature strings and the PrivateMessage payload, and may be
     * null.
     */
    private var senderName: String? = null

    /**
     * Read only when a SUCCESS result arrives, so setPrivateMessage must be called before the
     * recipient finishes loading for the message to show.
     */
    private var privateMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping the view model to this fragment keeps it across configuration changes. A
        // re-created observer then receives the last recipient result without a new request.
        viewmodel = ViewModelProviders.of(this, ViewModelFactory()).get(ConfirmSignerViewModel::class.java)

        // set the style based on if the fullscreen or the apply actionBar is to be used
        val isFullscreenAllowed = resources.getBoolean(R.bool.confirm_signer_draw_fullscreen)
        // The flag is a resource boolean, so resource qualifiers can choose different themes for
        // different screens. setStyle has to run here because DialogFragment builds its dialog
        // after onCreate.
        when {
            isFullscreenAllowed -> {
                setStyle(STYLE_NORMAL, R.style.Theme_DocuSign_Dialog_Large_NoActionBar)
            }
            else -> {
                setStyle(STYLE_NORMAL, R.style.Theme_DocuSign_Dialog_Large_ActionBar)
            }
        }

        // Registered here, not in onCreateView, so the observer is added once per fragment
        // instance.
        initLiveDataObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.ds_confirm_signer_fragment, container, false)

        recipientNameTextView = rootView.findViewById(R.id.ds_confirm_signer_recipient_name_text_view)
        recipientIntroTextView = rootView.findViewById(R.id.ds_confirm_signer_recipient_intro_text_view)
        recipientEmailTextInputLayout = rootView.findViewById(R.id.ds_confirm_signer_email_text_input_layout)
        recipientEmailEditText = rootView.findViewById(R.id.ds_confirm_signer_email_edit_text)
        consentAgreeTextView = rootView.findViewById(R.id.ds_confirm_signer_agree_statement_text_view)
        consumerDisclosureTextView = rootView.findViewById(R.id.confirm_signer_consumer_disclosure_text_view)
        progressBar = rootView.findViewById(R.id.ds_confirm_signer_progress_bar)

        privateMessageLayout = rootView.findViewById(R.id.ds_consumer_disclosure_private_message_layout)
        privateMessageTextView = rootView.findViewById(R.id.ds_consumer_disclosure_private_message_text_view)
        privateMessageReadMoreTextView =
            rootView.findViewById(R.id.ds_consumer_disclosure_private_message_read_more_text_view)

        beginSigningButton = rootView.findViewById(R.id.ds_confirm_signer_begin_signing_button)

        // Copying the property into a local val lets the null check smart-cast it for the reads
        // below.
        val arguments = arguments
        if (arguments != null) {
            envelopeId = arguments.getString(EXTRA_ENVELOPE_ID)
            recipientId = arguments.getString(EXTRA_RECIPIENT_ID)
            companyName = arguments.getString(EXTRA_COMPANY_NAME)
            disclosureAgreement = arguments.getString(EXTRA_CONSUMER_DISCLOSURE_TEXT)
            // This literal key must match the one newInstance writes; it does not use a named
            // constant like the other keys.
            isOfflineSigning = arguments.getBoolean("IsOfflineSigning")
            // The fallback of true applies only when the key is absent.
            isSignerAlsoSender = arguments.getBoolean(EXTRA_SIGNER_ALSO_SENDER, true)
            senderName = arguments.getString(EXTRA_SENDER_NAME)
        }

        // envelopeName appears here only if setEnvelopeName ran before the view was created;
        // onResume sets the title again.
        if (activity is IConfirmSignerFragment) {
            (activity as IConfirmSignerFragment).setTitle(
                envelopeName ?: getString(R.string.ds_confirm_signer_begin_signing)
            )
        }

        // Validation of the intent parameters
        if (!envelopeId.isNullOrEmpty() &&
            recipientId != null &&
            !companyName.isNullOrEmpty() &&
            !disclosureAgreement.isNullOrEmpty()
        ) {

            // envelopeId has been verified to be non-null here, so suppress null-pointer warning
            viewmodel.getRecipient(envelopeId!!, recipientId!!, !isOfflineSigning)

            // The hint colour is set only on the valid path; the failure path leaves the layout's
            // default.
            val defaultHintTextColor =
                ResourcesCompat.getColor(resources, R.color.ds_more_darker_grey, null)
            recipientEmailTextInputLayout.defaultHintTextColor = ColorStateList.valueOf(defaultHintTextColor)
        } else {
            // Reached when envelopeId, companyName or the disclosure text is null or empty, or
            // recipientId is null; for example, companyName "" lands here. No load is requested,
            // but the view is still returned below.
            DSMLog.e(TAG, "Required intent arguments missing, closing confirm signer")
            activity?.supportFragmentManager?.popBackStack()
        }

        return rootView
    }

    /**
     * The listeners below are set again on every resume, each replacing the previous one, so they
     * are never registered twice.
     */
    override fun onResume() {
        super.onResume()

        if (activity is IConfirmSignerFragment) {
            (activity as IConfirmSignerFragment).setTitle(envelopeName ?: getString(R.string.ds_confirm_signer_begin_signing))
        }

        // emit a click event when begin signing clicked or when the dialog is dismissed
        dialog?.setOnDismissListener { dismissedDialog ->
            recipient?.let {
                // Emits the same object held from the LiveData result, so an email written at the
                // Begin Signing click is carried along.
                beginSigningClickSubject.onNext(it)
            }
            // This listener replaces the fragment's own, which removes the fragment once its
            // dialog is dismissed, so it is handed on here.
            onDismiss(dismissedDialog)
        }

        // Uses a safe cast, so other hosts simply ignore the subtitle.
        subTitle?.let {
            (activity as? OnlineSigningActivity)?.setSubTitle(it)
        }

        // The toolbar and logo are looked up in the dialog's own layout, not in the fragment's
        // root view.
        activity?.let { safeActivity ->
            dialog?.let { currentDialog ->
                val toolbar = currentDialog.findViewById<Toolbar>(R.id.ds_dialog_toolbar)
                val toolbarTitle = toolbar.findViewById<TextView>(R.id.ds_toolbar_title)
                // Always the fixed begin-signing string, even when envelopeName is set, which only
                // affects the host's title.
                toolbarTitle.text = getString(R.string.ds_confirm_signer_begin_signing)

                // Setting the action bar icon and onClick to go back instead of dismissing
                // the fragment
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
                // Back navigation is handed to the activity instead of dismissing the dialog, so
                // no recipient is emitted from here directly.
                toolbar.setNavigationOnClickListener { safeActivity.onBackPressed() }

                // apply DocuSign custom appearance
                val appearance = DSMDomain.getInstance().appearance
                // The window is passed so the branding can style the dialog's window along with
                // the toolbar, logo, title and button.
                val window = currentDialog.window
                val dialogToolbarLogo = currentDialog.findViewById<ImageView>(R.id.ds_toolbar_logo)

                BrandingUtils.applyDialogCustomAppearance(
                    appearance,
                    window,
                    toolbar,
                    dialogToolbarLogo,
                    toolbarTitle,
                    beginSigningButton
                )

                // add a listener so the device back button is passed on to the activity
                currentDialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
                    // Only a BACK key-down is consumed, so one press calls onBackPressed once.
                    // Key-up events and all other keys return false and go on to the dialog.
                    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && event != null && (event.action == KeyEvent.ACTION_DOWN)) {
                            safeActivity.onBackPressed()
                            return true
                        }
                        return false
                    }
                })
            }
        }
    }

    /**
     * Caps the dialog size from dimension resources every time the fragment starts.
     */
    override fun onStart() {
        super.onStart()

        // dialog is null when the fragment is not shown as a dialog, and then sizing is skipped.
        if (activity != null && dialog != null) {
            val maxWidth =
                resources.getDimensionPixelSize(R.dimen.confirm_signer_draw_dialog_max_width)
            val maxHeight =
                resources.getDimensionPixelSize(R.dimen.confirm_signer_draw_dialog_max_height)
            UIUtils.setDialogDimensions(requireActivity(), dialog!!, maxWidth, maxHeight)
        }
    }

    /**
     * onStart does not run again when the host handles a configuration change itself, so the size
     * is recomputed here from the new configuration's dimensions.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (activity != null && dialog != null) {
            val maxWidth =
                resources.getDimensionPixelSize(R.dimen.confirm_signer_draw_dialog_max_width)
            val maxHeight =
                resources.getDimensionPixelSize(R.dimen.confirm_signer_draw_dialog_max_height)
            UIUtils.setDialogDimensions(requireActivity(), dialog!!, maxWidth, maxHeight)
        }
    }

    /**
     * Maps each loading status to view changes. On SUCCESS it stores the recipient and builds the
     * interactive parts.
     */
    private fun initLiveDataObservers() {
        viewmodel.recipientLiveDataWrapper.observe(this, { resourceWrapper ->

            when (resourceWrapper.status) {
                ResourceStatus.SUCCESS -> {
                    toggleProgressBar(false)

                    // Null data still hides the progress bar but leaves recipient unset, so
                    // dismissing the dialog then emits nothing.
                    if (resourceWrapper.data != null) {
                        recipient = resourceWrapper.data
                        displayRecipientInformation(recipient!!)

                        // The private message is shown only alongside a loaded recipient.
                        privateMessage?.let {
                            displayPrivateMessage(it)
                        }
                    } else {
                        DSMLog.e(TAG, "Null recipient, cannot display recipient information")
                    }
                }

                ResourceStatus.LOADING -> {
                    toggleProgressBar(true)
                }
                ResourceStatus.ERROR -> {
                    toggleProgressBar(false)
                    // There is no retry: the dialog stays open with empty fields and the Begin
                    // Signing button has no handler.
                    Toast.makeText(
                        DSMCore.getInstance().context,
                        "Error retrieving recipient information",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                // Any other status is ignored
                else -> {
                }
            }
        })
    }

    /**
     * Takes effect at the next title update, in onCreateView or onResume.
     */
    fun setEnvelopeName(envelopeName: String) {
        this.envelopeName = envelopeName
    }

    /**
     * Fills the recipient views and sets up the click handlers. For a SIGNER with both
     * isSignerAlsoSender and isOfflineSigning true, the plain intro is used. Any other SIGNER, and
     * every IN_PERSON_SIGNER, gets the requested-your-signature text with senderName. Other
     * recipient types leave the intro text untouched.
     */
    private fun displayRecipientInformation(recipient: DSEnvelopeRecipient) {
        recipientNameTextView.text =
            getString(R.string.ds_confirm_signer_recipient_name, recipient.signerName)
        when {
            recipient.type == DSRecipientType.SIGNER -> {
                when {
                    isSignerAlsoSender && isOfflineSigning ->
                        recipientIntroTextView.text = getString(R.string.ds_confirm_signer_intro_text)
                    else -> recipientIntroTextView.text =
                        getString(R.string.ds_template_requested_your_signature, senderName)
                }
            }
            recipient.type == DSRecipientType.IN_PERSON_SIGNER -> {
                recipientIntroTextView.text =
                    getString(R.string.ds_template_requested_your_signature, senderName)
            }
        }

        // The email field appears only for an in-person signer during online signing, and it is
        // prefilled with the recipient's current email.
        if (recipient.type == DSRecipientType.IN_PERSON_SIGNER && !isOfflineSigning) {
            recipientEmailTextInputLayout.visibility = View.VISIBLE
            recipientEmailEditText.setText(recipient.email)
        } else {
            recipientEmailTextInputLayout.visibility = View.GONE
        }

        // companyName is filled into the consent text; it was checked to be non-empty before
        // loading.
        consentAgreeTextView.text =
            getString(R.string.ds_confirm_signer_agree_statement_consent, companyName)

        // handle clicking the consumer disclosure
        consumerDisclosureTextView.setOnClickListener {
            // The disclosure text is passed as an extra; tapping the link opens a new activity and
            // does not dismiss the dialog.
            val intent = Intent(activity, ConsumerDisclosureActivity::class.java)
            intent.putExtra(
                ConsumerDisclosureActivity.EXTRA_AGREEMENT_TEXT,
                disclosureAgreement
            )
            startActivity(intent)
        }

        // Telemetry is cached before the email check, so taps rejected for a bad email are still
        // recorded.
        beginSigningButton.setOnClickListener {
            DSMCore.getInstance().telemetryDelegate
                .cacheButtonTapEvent(
                    envelopeId,
                    recipientId,
                    TAG,
                    beginSigningButton.getText().toString()
                )
            // Same condition that showed the email field, so the field is read only when it is
            // visible.
            if (recipient.type == DSRecipientType.IN_PERSON_SIGNER && !isOfflineSigning) {
                val emailAddress = recipientEmailEditText.text.toString().trim()
                if (emailAddress.isNotEmpty() && !DSMUtils.isEmailValid(emailAddress)) {
                    recipientEmailEditText.error = getString(R.string.ds_confirm_signer_invalid_email)
                    return@setOnClickListener
                } else {
                    // This changes the recipient object in place, and that object is what the
                    // dismiss listener emits.
                    recipient.email = emailAddress
                }
            }

            // Dismissing triggers the listener set in onResume, which emits the recipient.
            dialog?.apply {
                dismiss()
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private fun toggleProgressBar(isBusy: Boolean) {
        progressBar.visibility = if (isBusy) View.VISIBLE else View.GONE
    }

    /**
     * Only stores the text; it is displayed once a SUCCESS result arrives.
     */
    fun setPrivateMessage(privateMessage: String) {
        this.privateMessage = privateMessage
    }

    /**
     * Shows the message and, once it has been laid out, decides whether the read-more link is
     * needed.
     */
    private fun displayPrivateMessage(message: String) {
        privateMessageLayout.visibility = View.VISIBLE
        privateMessageTextView.text = message

        // post runs after the text has been measured. Before that, layout can be null and the line
        // count would not be final.
        privateMessageTextView.post {
            val textLayout = privateMessageTextView.layout
            if (textLayout != null) {
                var maxLines = privateMessageTextView.maxLines
                val lines = textLayout.lineCount

                if (lines > 0) {
                    if (textLayout.getEllipsisCount(lines - 1) > 0 ||
                        (
                                lines > maxLines &&
                                        textLayout.getEllipsisCount(maxLines - 1) > 0
                                )
                    ) {
                        DSMLog.d(TAG, "Text is ellipsized")
                        privateMessageReadMoreTextView.visibility = View.VISIBLE

                        // display a read more dialog
                        privateMessageReadMoreTextView.setOnClickListener {
                            privateMessageReadMoreClickSubject.onNext(
                                PrivateMessage(
                                    senderName,
                                    companyName,
                                    message
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The keyboard is hidden while the focused view still exists. The subjects are not completed,
     * so subscribers stay attached.
     */
    override fun onDestroyView() {
        activity?.currentFocus?.let {
            // Make sure the keyboard is closed
            DSMUtils.hideKeyboard(requireContext(), it)
        }
        clearAllDisposables()
        super.onDestroyView()
    }

    companion object {

        /**
         * Used both as the log tag and as the screen identifier in button-tap telemetry.
         */
        const val TAG: String = "ConfirmSignerDialogFragment"

        /**
         * The keys are prefixed with the class name so they stay distinct inside the shared
         * arguments Bundle.
         */
        private const val EXTRA_ENVELOPE_ID =
            "ConfirmSignerDialogFragment.envelopeId"
        private const val EXTRA_RECIPIENT_ID =
            "ConfirmSignerDialogFragment.recipientId"
        private const val EXTRA_COMPANY_NAME =
            "ConfirmSignerDialogFragment.companyName"
        private const val EXTRA_CONSUMER_DISCLOSURE_TEXT =
            "ConfirmSignerDialogFragment.consumerDisclosureText"

        // Is the signer also the sender of this envelope
        private const val EXTRA_SIGNER_ALSO_SENDER =
            "ConfirmSignerDialogFragment.isSignerAlsoSender"

        // Name of the sender
        private const val EXTRA_SENDER_NAME =
            "ConfirmSignerDialogFragment.senderName"

        /**
         * Creates new [ConfirmSignerDialogFragment] with the specified parameters.
         * @param envelopeId The unique ID of the envelope.
         * @param recipientId The unique ID of the recipient.
         * @param companyName The name of the registered company.
         * @param consumerDisclosureText Consumer disclosure text.
         */
        fun newInstance(
            envelopeId: String,
            recipientId: String,
            companyName: String?,
            consumerDisclosureText: String?,
            isOfflineSigning: Boolean,
            isSignerAlsoSender: Boolean = true,
            senderName: String? = null
        ): ConfirmSignerDialogFragment {
            // companyName and consumerDisclosureText may be null here, but onCreateView then fails
            // validation and pops the back stack.
            val args = Bundle()
            args.putString(EXTRA_ENVELOPE_ID, envelopeId)
            args.putString(EXTRA_RECIPIENT_ID, recipientId)
            args.putString(EXTRA_COMPANY_NAME, companyName)
            args.putString(EXTRA_CONSUMER_DISCLOSURE_TEXT, consumerDisclosureText)
            // This literal must stay identical to the key read in onCreateView.
            args.putBoolean("IsOfflineSigning", isOfflineSigning)
            args.putBoolean(EXTRA_SIGNER_ALSO_SENDER, isSignerAlsoSender)
            args.putString(EXTRA_SENDER_NAME, senderName)

            val fragment = ConfirmSignerDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The three IDisposableHandler methods delegate to disposableHandler, so subscriptions added
     * by callers are cleared in onDestroyView.
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        disposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        disposableHandler.clearAllDisposables()
    }

    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return disposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }
}
