/*
 * Base activity for a screen that shows an envelope built from a template: the subject, the
 * message and the recipients, with a send button that enables itself from recipient validation. In
 * onCreate it creates the view model, reads the listeners and appearance from DSMDomain, applies
 * branding, binds an adapter to viewModel.envelopeRecipients and subscribes to that adapter's
 * click events. A subclass calls addLiveDataObserver, and on a SUCCESS emission
 * displayEnvelopeData fills the fields, prefills sender-role recipients from the logged-in user,
 * sorts them by routing order and refreshes the list and the button. Edits made in the recipient
 * dialog come back through recipientEdited, and the Rx subscriptions live in a
 * CompositeDisposableHandler that is cleared in onDestroy.
 */
package com.dalvoza.androidsdk.ui.activities

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.core.telemetry.models.Status
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.models.TelemetryRecipient
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.RecipientSection
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateWithPhotoListener
import com.dalvoza.androidsdk.listeners.DSOnlineUseTemplateListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.adapters.EnvelopeRecipientListAdapter
import com.dalvoza.androidsdk.ui.fragments.EnvelopeRecipientDetailsDialogFragment
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.util.BrandingUtils
import com.dalvoza.androidsdk.ui.viewmodels.UseEnvelopeActivityViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory

import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

/**
 * Abstract activity that defines the common boilerplate for using template
 */
abstract class UseEnvelopeActivity : DSIActivity(), IDisposableHandler,
    EnvelopeRecipientDetailsDialogFragment.IEnvelopeRecipientCallback {
    /**
     * Holds every Rx subscription this activity creates. The IDisposableHandler methods at the
     * bottom forward to it, and onDestroy clears it.
     */
    private val delegate = CompositeDisposableHandler()

    private lateinit var recipientRecyclerView: RecyclerView
    private lateinit var sendButton: Button

    /**
     * Protected so that subclasses can read the user's subject and message when sending.
     */
    protected lateinit var subjectEditText: EditText
    protected lateinit var messageEditText: EditText
    private lateinit var messageTextView: TextView
    protected lateinit var progressBar: ProgressBar

    /**
     * Owns envelopeRecipients, the mutable list that the adapter displays and that
     * displayEnvelopeData, recipientEdited and the button logic all read and change.
     */
    protected lateinit var viewModel: UseEnvelopeActivityViewModel

    /**
     * Neither id is assigned in this class. cacheTemplateScreenTelemetry records an empty string
     * when templateId is null.
     */
    protected var templateId: String? = null
    protected var envelopeId: String? = null
    /**
     * Copied from the DSMDomain singleton in onCreate. Each listener may be null, so every call on
     * them goes through ?.
     */
    protected var offlineUseTemplateListener: DSOfflineUseTemplateListener? = null
    protected var offlineUseTemplateWithPhotoListener: DSOfflineUseTemplateWithPhotoListener? = null
    protected var onlineUseTemplateListener: DSOnlineUseTemplateListener? = null

    /**
     * Wraps viewModel.envelopeRecipients itself, not a copy, so changes to that list appear only
     * after notifyDataSetChanged.
     */
    private lateinit var envelopeRecipientListAdapter: EnvelopeRecipientListAdapter

    /**
     * The order matters because these fields are lateinit. The view model must exist before the
     * adapter reads its list, the adapter must exist before addRecipientClickObserver subscribes
     * to it, and sendButton must be found before setActionButtonState runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ds_use_envelope_activity)

        // Create the ViewModel
        viewModel =
            ViewModelProviders.of(this, ViewModelFactory())[UseEnvelopeActivityViewModel::class.java]

        // The listeners are read once here, so a listener registered on DSMDomain later does not
        // reach this activity.
        offlineUseTemplateListener = DSMDomain.getInstance().offlineUseTemplateListener
        offlineUseTemplateWithPhotoListener =
            DSMDomain.getInstance().offlineUseTemplateWithPhotoListener
        onlineUseTemplateListener = DSMDomain.getInstance().onlineUseTemplateListener
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toolbarTitle: TextView = findViewById(R.id.toolbar_title)
        toolbarTitle.text = resources.getString(R.string.ds_use_template)

        val appearance = DSMDomain.getInstance().appearance
        // Styles the window, toolbar, logo and both title views from the app's appearance
        // settings.
        BrandingUtils.applyCustomAppearance(
            appearance,
            window,
            toolbar,
            findViewById<ImageView>(R.id.toolbar_logo),
            toolbarTitle,
            findViewById<TextView>(R.id.toolbar_sub_title)
        )

        recipientRecyclerView = findViewById(R.id.ds_use_envelope_recipients_recycler_view)
        subjectEditText = findViewById(R.id.ds_use_envelope_subject_edit_text)
        messageEditText = findViewById(R.id.ds_use_envelope_message_edit_text)
        messageTextView = findViewById(R.id.ds_use_envelope_message_text_view)
        progressBar = findViewById(R.id.ds_use_envelope_progress_bar)

        sendButton = findViewById(R.id.bottom_toolbar_action)
        val buttonContainer = findViewById<ViewGroup>(R.id.bottom_toolbar_action_container)
        // setActionButtonState applies this style again each time it changes the button's enabled
        // state and text.
        BrandingUtils.applyToolBarButtonStyle(appearance, sendButton, buttonContainer)

        envelopeRecipientListAdapter =
            EnvelopeRecipientListAdapter(
                viewModel.envelopeRecipients
            )
        recipientRecyclerView.layoutManager = LinearLayoutManager(this)
        recipientRecyclerView.adapter = envelopeRecipientListAdapter
        addRecipientClickObserver()

        // Passes the current label, which setActionButtonState set to the send, sign or
        // host-signing string, so a subclass can choose its action from it.
        sendButton.setOnClickListener { onSendButtonClick(sendButton.text.toString()) }
        // Sets the first enabled state and label from whatever viewModel.envelopeRecipients holds
        // at this point.
        setActionButtonState()
    }

    /**
     * Hides the home/up icon and the default title, because the title is shown in the custom
     * toolbar_title view instead.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Always reports RESULT_CANCELED and finishes without calling super.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Disposes the click subscription before the activity tears down, so it cannot open a dialog
     * on a destroyed activity.
     */
    override fun onDestroy() {
        clearAllDisposables()
        super.onDestroy()
    }

    /**
     * Not called from onCreate, so a subclass must call it for data to appear. The observer is
     * bound to this activity's lifecycle, so it only receives updates while the activity is
     * active.
     */
    protected fun addLiveDataObserver() {
        viewModel.envelopeLiveDataWrapper.observe(this, Observer {
            when (it.status) {
                ResourceStatus.LOADING -> toggleBusy(true)
                ResourceStatus.ERROR -> {
                    toggleBusy(false)
                    // An ERROR with no exception only hides the progress bar. Only the two offline
                    // listeners are told about the failure, each with the original message wrapped
                    // in DSTemplateException.
                    it.exception?.also { envelopeException ->
                        DSMLog.e(TAG, envelopeException)
                        offlineUseTemplateListener?.onError(
                            DSTemplateException(envelopeException.message)
                        )
                        offlineUseTemplateWithPhotoListener?.onError(
                            DSTemplateException(envelopeException.message)
                        )
                    }
                }
                ResourceStatus.SUCCESS -> {
                    toggleBusy(false)
                    // A SUCCESS with null data is reported to the offline listeners as an error,
                    // the same way as a failed fetch.
                    if (it.data != null) {
                        displayEnvelopeData(it.data)
                    } else {
                        offlineUseTemplateListener?.onError(
                            DSTemplateException("Error fetching the template")
                        )
                        offlineUseTemplateWithPhotoListener?.onError(
                            DSTemplateException("Error fetching the template")
                        )
                    }
                }
                else -> {}
            }
        })
    }

    /**
     * Opens the recipient details dialog for a tapped DSEnvelopeRecipient and ignores other
     * DSRecipient types.
     */
    private fun addRecipientClickObserver() {
        val o = object : DisposableObserver<DSRecipient>() {
            override fun onNext(item: DSRecipient) {
                if (item is DSEnvelopeRecipient) {
                    val fragment =
                        supportFragmentManager.findFragmentByTag(RECIPIENT_DETAILS_DIALOG)
                    // If a dialog with this tag is already attached, the tap is ignored, so rapid
                    // taps do not stack several dialogs.
                    if (fragment == null || !fragment.isAdded) {
                        val dialogFragment = EnvelopeRecipientDetailsDialogFragment.newInstance(item)
                        dialogFragment.show(
                            supportFragmentManager.beginTransaction(),
                            RECIPIENT_DETAILS_DIALOG
                        )
                    }
                }
            }

            // Per Rx rules, once onError is called this observer is terminated, so later taps on
            // the list would no longer open the dialog.
            override fun onError(e: Throwable) {
                // Left blank deliberately
            }

            override fun onComplete() {
                // Left blank deliberately
            }
        }

        // Events are delivered on the main thread, which the fragment transaction in onNext needs.
        // Storing the disposable in the delegate ties it to onDestroy.
        addDisposableToCompositeDisposable(
            envelopeRecipientListAdapter.clickEvent
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(o)
        )
    }

    /**
     * The envelope-level subject and blurb are written first, and a single recipient's own email
     * settings may then overwrite them. If recipients is null, the list is left unchanged, but the
     * button state is still reset at the end.
     */
    protected fun displayEnvelopeData(envelope: DSEnvelope) {
        envelope.emailSubject?.also { subjectEditText.setText(it) }
        envelope.emailBlurb?.also { messageEditText.setText(it) }
        // Set the recipients
        envelope.recipients?.also { it ->
            viewModel.envelopeRecipients.clear()
            val authUser = AuthUtils.getAuthUser().user
            // The list was cleared just above, so a repeated SUCCESS emission replaces the
            // recipients instead of appending duplicates.
            for (recipient in it) {
                // Recipient level email settings: hide the envelope level fields for several recipients, otherwise show the recipient's values
                if (recipient.emailBody != null
                    || recipient.emailSubject != null || recipient.emailSupportedLanguage != null
                ) {
                    // For example, with two recipients where one has its own emailSubject, all
                    // three message views are hidden. With one such recipient, its subject and
                    // body overwrite the envelope values, and a null value leaves that EditText
                    // empty.
                    if (it.size > 1) {
                        subjectEditText.visibility = View.GONE
                        messageEditText.visibility = View.GONE
                        messageTextView.visibility = View.GONE
                    } else {
                        subjectEditText.setText(recipient.emailSubject)
                        messageEditText.setText(recipient.emailBody)
                    }
                }
                val roleNameString: String? = recipient.roleName
                // The role name is lowercased before the lookup, so "@Me" or "SELF" count as
                // sender roles. A null or blank role is skipped.
                if (!roleNameString.isNullOrBlank()
                    && MAGIC_SENDER_ROLE_NAMES.contains(roleNameString.lowercase(Locale.ENGLISH)) // a sender role is prefilled with the logged in user
                ) {
                    // For an in-person signer the logged-in user is filled in as the host,
                    // otherwise as the signer. Only empty fields are filled, so values already set
                    // in the template are kept.
                    if (recipient.type == DSRecipientType.IN_PERSON_SIGNER) {
                        // Here we are setting the host info
                        if (recipient.hostEmail.isNullOrEmpty()) {
                            recipient.hostEmail = authUser.email
                        }
                        if (recipient.hostName.isNullOrEmpty()) {
                            recipient.hostName = authUser.name
                        }
                    } else {
                        if (recipient.email.isNullOrEmpty()) {
                            recipient.email = authUser.email
                        }
                        if (recipient.signerName.isNullOrEmpty()) {
                            recipient.signerName = authUser.name
                        }
                    }
                }

                // Every recipient is added, whether or not it was prefilled.
                viewModel.envelopeRecipients.add(recipient)
            }

            viewModel.envelopeRecipients.also { observedList ->
                if (observedList.size > 1) {
                    // Sorts ascending by routingOrder, with nulls first under compareValues. The
                    // sort is stable, so for orders 2, 1, 1 the two order-1 recipients keep their
                    // envelope order and come before the order-2 one.
                    observedList.sortWith(Comparator { recipient1: DSEnvelopeRecipient, recipient2: DSEnvelopeRecipient ->
                        // first() == min
                        compareValues(
                            recipient1.routingOrder,
                            recipient2.routingOrder
                        )
                    })
                }
            }

            // A full refresh is used because the whole list was rebuilt and reordered.
            envelopeRecipientListAdapter.notifyDataSetChanged()
        }

        // Reset the action button state, also when no recipients were received
        setActionButtonState()
    }

    protected fun toggleBusy(isBusy: Boolean) {
        progressBar.visibility = if (isBusy) View.VISIBLE else View.GONE
    }

    /**
     * Callback from the details dialog. It updates the first recipient whose id matches: the email
     * goes to hostEmail for an in-person signer and to email otherwise, and hostName is
     * overwritten even for other types. With no match, nothing changes, but the list and the
     * button are still refreshed.
     */
    @Throws(DSMException::class, DSAuthenticationException::class)
    override fun recipientEdited(recipientId: String, signerName: String, hostName: String?, email: String) {
        val recipientList = viewModel.envelopeRecipients
        for (recipient in recipientList) {
            if (recipient.recipientId != recipientId) {
                continue
            }
            recipient.signerName = signerName
            recipient.hostName = hostName
            if (recipient.type === DSRecipientType.IN_PERSON_SIGNER) {
                recipient.hostEmail = email
            } else {
                recipient.email = email
            }
            break
        }
        envelopeRecipientListAdapter.notifyDataSetChanged()
        setActionButtonState()
    }

    /**
     * Gives the dialog the live list, so it sees the current edits.
     */
    override val recipients: List<DSEnvelopeRecipient>
        get() = viewModel.envelopeRecipients

    /**
     * The enabled state comes from the subclass's verifyRecipients(), and the label comes from
     * getActionButtonText. Branding is applied again after both change.
     */
    @Throws(DSMException::class, DSAuthenticationException::class)
    private fun setActionButtonState() {
        sendButton.isEnabled = verifyRecipients()
        sendButton.text = getActionButtonText()

        val buttonContainer: ViewGroup = findViewById(R.id.bottom_toolbar_action_container)
        val appearance = DSMDomain.getInstance().appearance
        BrandingUtils.applyToolBarButtonStyle(appearance, sendButton, buttonContainer)
    }

    @Throws(DSAuthenticationException::class)
    private fun getActionButtonText(): String {
        // The label depends on the CURRENT group that RecipientUtils returns for the logged-in
        // user. An empty group gives "send", any in-person signer in it gives "host signing", and
        // otherwise the label is "sign".
        val groupedRecipients = RecipientUtils.getSortedRecipientsForUser(
            AuthUtils.getAuthUser().user,
            viewModel.envelopeRecipients, null, true
        )
        var currentUserRecipients =
            groupedRecipients[RecipientSection.CURRENT]
        // A missing CURRENT entry is treated like an empty group, which gives the send label.
        if (currentUserRecipients == null) {
            currentUserRecipients = ArrayList()
        }
        if (currentUserRecipients.isEmpty()) {
            return getString(R.string.ds_use_template_send)
        }
        // Check if any of the current user recipients are in person
        for (currentUserRecipient in currentUserRecipients) {
            if (currentUserRecipient.type === DSRecipientType.IN_PERSON_SIGNER) {
                return getString(R.string.ds_use_template_host_signing)
            }
        }
        return getString(R.string.ds_use_template_sign)
    }

    /**
     * Checks viewModel.envelope's own recipient list and stops at the first failure, showing at
     * most one toast. It returns true when there is no envelope or it has no recipients.
     */
    protected fun verifyRecipients(isOffline: Boolean, showToast: Boolean = true): Boolean {
        viewModel.envelope?.let {
            it.recipients?.let { list ->
                val seenRecipientKeys = LinkedHashSet<String>()

                for (recipient in list) {
                    val isIPS = recipient.type == DSRecipientType.IN_PERSON_SIGNER
                    // An in-person signer needs a signer name, a host name and a host email. Any
                    // other type needs a signer name and an email. Whitespace-only values count as
                    // empty.
                    val isRecipValid = if (isIPS)
                        (!recipient.signerName.isNullOrBlank() && !recipient.hostName.isNullOrBlank() && !recipient.hostEmail.isNullOrBlank())
                    else
                        (!recipient.signerName.isNullOrBlank() && !recipient.email.isNullOrBlank())

                    if (!isRecipValid) {
                        if (showToast) {
                            Toast.makeText(
                                this,
                                if (isIPS) "Cannot leave empty name - IPS" else "Cannot leave empty name",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return false
                    }
                    if (isOffline) {
                        // Set compare for duplicate same email name routing
                        val recipientKey =
                            (recipient.email ?: "").lowercase(Locale.ENGLISH) + "  " + recipient.signerName?.lowercase(
                                Locale.ENGLISH
                            ) + " " + recipient.routingOrder
                        // A null email counts as "", so two in-person signers with no email, the
                        // same signer name and the same routing order also collide.
                        if (seenRecipientKeys.contains(recipientKey)) {
                            if (showToast) {
                                Toast.makeText(
                                    this,
                                    com.dalvoza.androidsdk.ui.R.string.ds_offline_different_routing_order_same_recipient_error,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            return false
                        }
                        seenRecipientKeys.add(recipientKey)
                    }
                }
            }
        }

        return true
    }

    /**
     * Called by setActionButtonState every time the button state is recalculated, including from
     * onCreate and after each edit.
     */
    abstract fun verifyRecipients(): Boolean

    /**
     * Receives the label that is currently on the button.
     */
    abstract fun onSendButtonClick(buttonText: String)

    @Throws(DSMException::class)
    abstract fun setEnvelope()

    /**
     * Builds a string map for telemetry. success and created_from_template are always
     * Status.YES.state, and the recipients are stored as a Gson JSON array of id, type, routing
     * order and role. A null recipientId becomes "null" through the string concatenation.
     */
    protected fun cacheTemplateScreenTelemetry(isOfflineSigning: Boolean) {
        val metaData = HashMap<String, String>()
        metaData["success"] = Status.YES.state
        metaData["templateID"] = templateId ?: ""

        var telemetryRecipients: MutableList<TelemetryRecipient?> = java.util.ArrayList<TelemetryRecipient?>()
        for (recipient in viewModel.envelopeRecipients) {
            telemetryRecipients.add(
                TelemetryRecipient(
                    "" + recipient.recipientId, recipient.type, recipient.routingOrder,
                    recipient.roleName
                )
            )
        }
        metaData["created_from_template"] = Status.YES.state
        metaData["recipients_routing_order"] =
            DSMUtils.getGson().toJson(telemetryRecipients)
        metaData["display_template_recip_screen_setting"] =
            if (DSISharedPreferences(this).displayTemplateRecipientsScreen) "Yes" else "No"

        // Chooses the event category: offline signing uses TEMPLATE_RECIPIENT_SCREEN, and anything
        // else uses ONLINE_SIGNING_TEMPLATE_RECIPIENT_SCREEN.
        if (isOfflineSigning) {
            DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
                TelemetryEventCategory.TEMPLATE_RECIPIENT_SCREEN.category, TelemetryEventCategory.TEMPLATE_RECIPIENT_SCREEN.event,
                metaData
            )
        } else {
            DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
                TelemetryEventCategory.ONLINE_SIGNING_TEMPLATE_RECIPIENT_SCREEN.category, TelemetryEventCategory.ONLINE_SIGNING_TEMPLATE_RECIPIENT_SCREEN.event,
                metaData
            )
        }
    }

    /**
     * The keys are prefixed with TAG, so for example PARAM_ENVELOPE_ID is
     * "UseEnvelopeActivity.paramEnvelopeID". RECIPIENT_DETAILS_DIALOG is the fragment tag used to
     * find an open dialog.
     */
    companion object {
        private val TAG: String = "UseEnvelopeActivity"
        private val RECIPIENT_DETAILS_DIALOG: String = TAG + ".recipient_details_dialog"
        val PARAM_ENVELOPE_ID: String = "$TAG.paramEnvelopeID"
        val PARAM_TEMPLATE_ID: String = "$TAG.paramTemplateID"
        val PARAM_INSERTED_PDF: String = TAG + ".paramInsertedPDF"
        val PARAM_INSERTED_PDF_LOCATION: String = TAG + ".paramInsertedPDFLocation"

        /**
         * Role names are lowercased before they are checked against this set, so every entry must
         * stay lowercase to match.
         */
        val MAGIC_SENDER_ROLE_NAMES: HashSet<String> =
            hashSetOf("sender", "me", "self", "@sender", "@me", "@self")
    }

    /**
     * The IDisposableHandler methods simply forward to delegate.
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        delegate.addDisposableToCompositeDisposable(disposable)
    }

    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return delegate.removeDisposableFromCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        delegate.clearAllDisposables()
    }
}
