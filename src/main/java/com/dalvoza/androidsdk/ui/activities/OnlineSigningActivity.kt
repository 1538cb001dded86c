/*
 * Runs an online signing session inside an activity. It reads the envelope id, an optional signing
 * URL and other extras from the intent. With a URL it opens the signing web fragment directly;
 * otherwise it loads the envelope, picks the recipients the authenticated user may sign for, and
 * fetches a signing URL for one of them. Results come back as LiveData wrappers from two view
 * models and as Rx events from dialogs and the signers list, and each path ends by reporting to
 * the host's DSOnlineSigningListener and finishing. After a recipient finishes, the envelope is
 * cached and postSigningFinished decides whether to show the post-signing screen, sign the next
 * recipient or report success. Drawn signatures and initials are either uploaded over REST or
 * passed to the fragment as a base64 PNG data URI, depending on the fragment's UI version.
 */
package com.dalvoza.androidsdk.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.core.telemetry.models.SignAdoptionMethod
import com.dalvoza.androidsdk.core.telemetry.models.Status
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.models.PrivateMessage
import com.dalvoza.androidsdk.domain.models.SigningApiAdoptSignatureTabDetails
import com.dalvoza.androidsdk.domain.models.SigningApiConsumerDisclosure
import com.dalvoza.androidsdk.domain.models.SigningApiDeclineOptions
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.domain.util.RecipientSection
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSSignatureType
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.listeners.DSDrawListener
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.fragments.ConfirmSignerDialogFragment
import com.dalvoza.androidsdk.ui.fragments.DSIFragment
import com.dalvoza.androidsdk.ui.fragments.DeclineToSignDialogFragment
import com.dalvoza.androidsdk.ui.fragments.DrawSignatureFragment
import com.dalvoza.androidsdk.ui.fragments.OnlineSigningApiFragment
import com.dalvoza.androidsdk.ui.fragments.OnlineSigningFragment
import com.dalvoza.androidsdk.ui.fragments.PrivateMessageDialogFragment
import com.dalvoza.androidsdk.ui.fragments.SignersListFragment
import com.dalvoza.androidsdk.ui.fragments.GenericConfirmationDialogFragment
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.util.BrandingUtils
import com.dalvoza.androidsdk.ui.viewmodels.EnvelopeViewModel
import com.dalvoza.androidsdk.ui.viewmodels.OnlineSigningActivityViewModel
import com.dalvoza.androidsdk.ui.viewmodels.OnlineSigningFragmentViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.esign.model.Envelope
import com.dalvoza.esign.model.UserSignature
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.util.HashMap

/**
 * Activity that hosts the online signing fragments and drives the signing of an envelope
 * for its eligible signers.
 */
open class OnlineSigningActivity :
    DSIActivity(),
    IDisposableHandler by CompositeDisposableHandler(),
    OnlineSigningApiFragment.IOnlineSigningApiFragment,
    SignersListFragment.ISignersListFragment,
    DeclineToSignDialogFragment.IDeclineToSignInterface,
    GenericConfirmationDialogFragment.IGenericConfirmationDialogInterface {

    /**
     * Filled in onCreate from getSigningListener before any error path can run. Every callback
     * uses a null-safe call, so with no listener the session still runs and finishes but reports
     * nothing.
     */
    var onlineSigningListener: DSOnlineSigningListener? = null
    /**
     * Starts as the CurrentState extra from the intent. It is overwritten with IPS_FINISHED when
     * an in-person signer completes, and is then handed to PostSigningActivity.
     */
    private var currState: PostSigningActivity.CurrentState? = null
    /**
     * Holds the current signer, the loaded envelope, the render-timing start and the signing-URL
     * LiveData. It is assigned in onCreate before either launch path reads it.
     */
    lateinit var viewModel: OnlineSigningActivityViewModel

    private lateinit var progressBar: ProgressBar
    private lateinit var toolbarTitleTv: TextView
    private lateinit var toolbarSubTitleTv: TextView
    /**
     * When the intent carries a SigningURL, onCreate opens the signing fragment straight at it and
     * skips authentication and envelope loading. A non-null value also adds the
     * is_captive_signing_with_url key to every telemetry event.
     */
    private var signingURL: String? = null
    /**
     * Stays null when the session starts from a signing URL or when authentication fails. Every
     * use is guarded, so a null user silently skips startSigning and fetchSigningUrl.
     */
    private var user: DSUser? = null
    /**
     * Taken from the ClientUserId extra in extractIntent.
     */
    internal var recipientClientUserId: String? = null
    /**
     * Recipient id from the intent. launchOnlineSigningFragment uses it only when no recipient
     * object is passed, which happens on the signing-URL path.
     */
    private var recipientId: String? = null
    /**
     * Assigned in onCreate only after authentication succeeds, so it is not set when a signing URL
     * is supplied.
     */
    lateinit var envelopeViewModel: EnvelopeViewModel

    /**
     * Always set by extractIntent, falling back to an empty string when the extra is missing. An
     * empty id sends onCreate down its error path.
     */
    lateinit var envelopeId: String
    /**
     * Changes how a first pass with no eligible recipients ends: true reports onSuccess, false
     * reports an error with telemetry.
     */
    private var fromTemplate = false

    /**
     * Remembered by checkForOtherSigners so that the fetchEnvelope observer, reached through
     * restartSigning, can call startSigning again with the same first-pass flag.
     */
    private var isFirstSigner = false

    /**
     * Read once from shared preferences in onCreate. When true, the action bar is hidden and the
     * signers list is skipped in favour of the first eligible recipient. postSigningFinished also
     * ends the session or moves to the next signer without opening PostSigningActivity.
     */
    private var isNativeComponentsInOnlineSigningDisabled = false

    /**
     * The order of steps matters. extractIntent must run before the signingURL and envelopeId
     * checks, and the listener is fetched first so that every early error can be reported.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ds_online_signing_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbarTitleTv = findViewById(R.id.toolbar_title)
        toolbarSubTitleTv = findViewById(R.id.toolbar_sub_title)
        toolbarTitleTv.text = resources.getString(R.string.ds_signing_title)
        // Branding from the DSMDomain singleton is applied to the window, the toolbar, the logo
        // and both title views before anything else is shown.
        val appearance = DSMDomain.getInstance().appearance
        val logo = findViewById<ImageView>(R.id.toolbar_logo)
        BrandingUtils.applyCustomAppearance(
            appearance,
            window,
            toolbar,
            logo,
            toolbarTitleTv,
            toolbarSubTitleTv
        )
        onlineSigningListener = getSigningListener()
        progressBar = findViewById(R.id.ds_signing_progress_bar)
        extractIntent()
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(OnlineSigningActivityViewModel::class.java)
        // Copies the open isCaptiveSigning property into the view model, so a subclass that
        // overrides it changes the view model's behaviour as well.
        viewModel.isCaptiveSigning = isCaptiveSigning
        isNativeComponentsInOnlineSigningDisabled = DSISharedPreferences(applicationContext)
            .disableNativeComponentsInOnlineSigning
        // With the action bar hidden, the decline and close items built in onCreateOptionsMenu are
        // not shown to the user.
        if (isCaptiveSigning || isNativeComponentsInOnlineSigningDisabled) {
            supportActionBar?.hide()
        }
        // URL path: the fragment opens with no recipient and the method returns at once.
        // Authentication, envelopeViewModel, the envelope observers and the signing-URL observer
        // below are then never set up for this session.
        if (signingURL != null) {
            launchOnlineSigningFragment(null, signingURL)
            return
        }
        // An authentication failure is reported as a DSSigningException carrying the same message,
        // and the method returns before envelopeViewModel is assigned.
        try {
            user = AuthUtils.getAuthUser().user
        } catch (e: DSAuthenticationException) {
            cacheSigningErrorTelemetryEvent(e.message)
            onlineSigningListener?.onError(
                envelopeId,
                DSSigningException(e.message)
            )
            finish()
            return
        }
        envelopeViewModel =
            ViewModelProviders.of(this, ViewModelFactory())[EnvelopeViewModel::class.java]

        // The observers are registered before getEnvelope is called, so the LOADING, SUCCESS and
        // ERROR states it posts reach initLiveDataObservers.
        if (!TextUtils.isEmpty(envelopeId)) {
            initLiveDataObservers()
            envelopeViewModel.getEnvelope(envelopeId, true)
        } else {
            DSMLog.e(TAG, "Envelope ID null when signing online")
            val error = "Envelope ID is null"
            cacheSigningErrorTelemetryEvent(error)
            onlineSigningListener?.onError(
                envelopeId,
                DSSigningException(error)
            )
            // finish only schedules the activity to close and does not leave this method, so the
            // signing-URL observer below is still registered.
            finish()
        }
        // Receives the result of fetchSigningUrl, which is called from checkForOtherSigners and
        // from the signers-list callback. SUCCESS opens the signing fragment for the current
        // signer, ERROR reports and finishes, and LOADING is ignored.
        viewModel.onlineSigningLiveDataWrapper.observe(this) { liveDataWrapper ->
            when (liveDataWrapper.status) {
                ResourceStatus.SUCCESS -> {
                    // Both a current signer and a URL string are needed. Otherwise the state is
                    // only logged, and the activity stays open without a signing fragment.
                    if (viewModel.currentSigner != null && liveDataWrapper.data != null) {
                        launchOnlineSigningFragment(
                            viewModel.currentSigner!!,
                            liveDataWrapper.data as String?
                        )
                    } else {
                        val error = "LiveData status success, but error loading data"
                        DSMLog.e(TAG, error)
                    }
                }
                ResourceStatus.ERROR -> {
                    // A present exception is cast to DSSigningException and its message is used
                    // for telemetry and onError. A missing exception is replaced by
                    // ERROR_LIVEDATA_ERROR.
                    if (liveDataWrapper.exception != null) {
                        cacheSigningErrorTelemetryEvent(
                            (liveDataWrapper.exception as DSSigningException).message,
                            viewModel.currentSigner
                        )
                        onlineSigningListener?.onError(
                            envelopeId,
                            liveDataWrapper.exception as DSSigningException
                        )
                    } else {
                        cacheSigningErrorTelemetryEvent(ERROR_LIVEDATA_ERROR, viewModel.currentSigner)
                        onlineSigningListener?.onError(envelopeId, DSSigningException(ERROR_LIVEDATA_ERROR))
                    }
                    finish()
                }
                ResourceStatus.LOADING -> {}
                else -> {}
            }
        }
    }

    /**
     * Filters the envelope's recipients through EnvelopeUtils for this user, passing the current
     * signer's id (null before anyone has signed), and hands the result to checkForOtherSigners. A
     * null envelope passes null recipients to that filter.
     */
    open fun startSigning(user: DSUser, envelope: DSEnvelope?, isFirstSigner: Boolean) {
        val recipients = envelope?.recipients
        val recipientID = viewModel.currentSigner?.recipientId
        checkForOtherSigners(
            EnvelopeUtils.getEligibleRecipientsForOnlineSigning(user, recipients, recipientID),
            isFirstSigner
        )
    }

    /**
     * Reached from the cacheEnvelope observer after a recipient completes, or directly from
     * signingFinished when no envelope is loaded. With native components on, an in-person signer
     * goes to PostSigningActivity, a remote signer moves on to the next eligible recipient, and
     * any other type is only logged. With native components off, the session ends when no
     * recipient is left in the CURRENT section, and otherwise signing continues.
     */
    open fun postSigningFinished(envelopeId: String) {
        if (!isNativeComponentsInOnlineSigningDisabled) {
            when (viewModel.currentSigner?.type) {
                DSRecipientType.IN_PERSON_SIGNER -> {
                    // This state is passed to PostSigningActivity in either branch below.
                    currState = PostSigningActivity.CurrentState.IPS_FINISHED
                    // Applies when the session is not captive and the completion screen is
                    // disabled in preferences. If no eligible recipient remains, the empty list
                    // goes through the zero case of checkForOtherSigners with isFirstSigner false,
                    // which reports ceremony success and finishes.
                    if (!isCaptiveSigning && (isNativeComponentsInOnlineSigningDisabled ||
                            DSISharedPreferences(applicationContext).disableSigningCompleteScreen)
                    ) {
                        if (user != null) {
                            val eligibleRecipients = EnvelopeUtils.getEligibleRecipientsForOnlineSigning(
                                user!!,
                                viewModel.envelope?.recipients,
                                viewModel.currentSigner?.recipientId
                            )
                            if (eligibleRecipients.isNullOrEmpty()) {
                                checkForOtherSigners(eligibleRecipients, false)
                                return
                            } else {
                                startActivityForResult(
                                    PostSigningActivity.getIntent(
                                        this,
                                        envelopeId,
                                        viewModel.currentSigner?.recipientId,
                                        false,
                                        currState
                                    ),
                                    REQUEST_POST_SIGNING
                                )
                                return
                            }
                        }
                    }
                    // Reached when the completion-screen condition does not hold or the user is
                    // unknown. The result arrives in onActivityResult under REQUEST_POST_SIGNING.
                    startActivityForResult(
                        PostSigningActivity.getIntent(
                            this,
                            envelopeId,
                            viewModel.currentSigner?.recipientId,
                            false,
                            currState
                        ),
                        REQUEST_POST_SIGNING
                    )
                }
                // A remote signer continues with isFirstSigner false, so onStart is not sent again
                // and an empty eligible list counts as success.
                DSRecipientType.SIGNER -> if (user != null) {
                    startSigning(user!!, viewModel.envelope, false)
                }
                else -> {
                    DSMLog.e(TAG, "Next Recipient is of type is ${viewModel.currentSigner?.type}")
                }
            }
        } else {
            val user = AuthUtils.getAuthUser().user
            // getSortedRecipientsForUser returns recipients grouped by RecipientSection, and only
            // the CURRENT group decides whether signing continues.
            val currentRecipients = RecipientUtils.getSortedRecipientsForUser(
                user,
                viewModel.envelope?.recipients,
                viewModel.currentSigner?.recipientId,
                false,
                false
            )[RecipientSection.CURRENT]
            // A null or empty CURRENT group means nothing is left to sign: ceremony telemetry is
            // recorded, onSuccess is reported and the activity finishes.
            if (currentRecipients.isNullOrEmpty()) {
                cacheFinishSigningCeremonyTelemetryEvent(envelopeId, null)
                onlineSigningListener?.onSuccess(envelopeId)
                finish()
            } else {
                if (this.user != null) {
                    startSigning(this.user!!, viewModel.envelope, false)
                }
            }
        }
    }

    /**
     * After inflating, displayOptionsMenu sets the decline item's visibility, and the up button
     * shows the close icon. The up button is routed to onBackPressed in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.onlinesigning, menu)
        displayOptionsMenu(menu)
        supportActionBar?.let {
            it.setHomeAsUpIndicator(R.drawable.ic_close_white)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The signing fragment is looked up by tag. Without it, the decline item keeps its inflated
     * visibility and only the empty item is synced to it. updateMenuOptions and
     * signingCanDeclineChanged re-run this through invalidateOptionsMenu.
     */
    internal fun displayOptionsMenu(menu: Menu?) {
        val onlineSigningFragment =
            supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
        val declineItem = menu?.findItem(R.id.signing_decline)
        if (declineItem != null) {
            if (onlineSigningFragment != null) {
                val onlineFragment = onlineSigningFragment as OnlineSigningFragment
                val isPdfLoaded = onlineFragment.isSigningReady
                val canDecline = onlineFragment.canDecline()
                // Two ways to show decline. First: the PDF is ready, the fragment allows
                // declining, the envelope is loaded, the user has not completed, and the current
                // signer is an in-person signer. Second: the user is known, is not also the
                // sender, and the fragment's hideDeclineMenuOption returns true. For example, a
                // remote signer who is not the sender is covered only by the second clause.
                val showOption = (
                    isPdfLoaded && canDecline &&
                        viewModel.envelope != null &&
                        !RecipientUtils.isUserCompletedRecipient(viewModel.envelope!!) &&
                        viewModel.currentSigner != null &&
                        viewModel.currentSigner!!.type != DSRecipientType.CERTIFIED_DELIVERY &&
                        viewModel.currentSigner!!.type == DSRecipientType.IN_PERSON_SIGNER
                    ) ||
                    (user != null && !EnvelopeUtils.isSignerAlsoSender(
                        user!!,
                        viewModel.envelope!!,
                        viewModel.currentSigner!!.userId
                    ) && onlineFragment.hideDeclineMenuOption())
                declineItem.isVisible = showOption
            }
            // The empty item's visibility always follows the decline item's, whether or not it
            // changed above.
            val emptyOption = menu?.findItem(R.id.empty)
            emptyOption?.isVisible = declineItem.isVisible
        }
    }

    /**
     * Decline fetches the decline options from the fragment asynchronously and opens the dialog
     * only when the options are non-null. The super result is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.signing_decline) {
            val fragment = supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
            if (fragment != null) {
                (fragment as OnlineSigningFragment).getDeclineOptions(object :
                        OnlineSigningFragmentViewModel.SigningValueCallback<SigningApiDeclineOptions?> {
                        override fun onReceiveValue(declineOptions: SigningApiDeclineOptions?) {
                            if (declineOptions != null) {
                                showDeclineToSignDialog(declineOptions)
                            }
                        }
                    })
            }
        } else if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checked in order: an open private-message dialog is dismissed first. Otherwise, with no
     * signing fragment, the session is cancelled; with one, the fragment handles back.
     * super.onBackPressed is not called here.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
        val dialogFragment =
            supportFragmentManager.findFragmentByTag(PrivateMessageDialogFragment.TAG)
        if (dialogFragment != null) {
            (dialogFragment as? PrivateMessageDialogFragment)?.dismissAllowingStateLoss()
        } else {
            if (fragment == null) {
                signingCanceled()
            } else {
                (fragment as? OnlineSigningFragment)?.onBackPressed()
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private fun toggleProgressBar(isBusy: Boolean) {
        if (isBusy) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }
    }

    private fun showDeclineToSignDialog(declineOptions: SigningApiDeclineOptions) {
        val dialog = DeclineToSignDialogFragment.newInstance(this, declineOptions)
        dialog.show(supportFragmentManager, DeclineToSignDialogFragment.TAG)
    }

    /**
     * Adds the signers list only if none is attached under its tag. An attached one, for example
     * after the activity is recreated, is subscribed to again so that a selection still reaches
     * addSignerCallbackObserver.
     */
    private fun launchSelectSignersFragment() {
        val fragment = supportFragmentManager.findFragmentByTag(SignersListFragment.TAG)
        if (fragment == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val signersFragment = SignersListFragment.newInstance(envelopeId, null, false)
            addSignerCallbackObserver(signersFragment.callbackEvent)
            transaction.add(R.id.online_container, signersFragment, SignersListFragment.TAG)
            transaction.commitAllowingStateLoss()
        } else if (fragment is SignersListFragment) {
            addSignerCallbackObserver(fragment.callbackEvent)
        }
    }

    /** Launches the online signing fragment for the given recipient and signing URL. */
    private fun launchOnlineSigningFragment(
        recipient: DSEnvelopeRecipient?,
        url: String?
    ) {
        val transaction = supportFragmentManager.beginTransaction()
        // Landscape lock needs a recipient, a known user, and that recipient's user also being the
        // sender. On the URL path the recipient is null, so this is false and viewModel.envelope
        // is not read.
        val ableToLockLandscape = recipient != null &&
            user != null &&
            EnvelopeUtils.isSignerAlsoSender(user!!, viewModel.envelope!!, recipient.userId)

        // Uses the recipient's id when a recipient is given, otherwise the RecipientId from the
        // intent.
        val signer = recipient?.recipientId ?: recipientId
        val fragment = OnlineSigningFragment.newInstance(
            envelopeId,
            signer,
            viewModel.envelope?.envelopeName,
            recipient?.signerName,
            recipient?.type, ableToLockLandscape,
            url,
            isCaptiveSigning,
            viewModel.envelope?.brandId
        )

        // The fragment is added, not replaced, under OnlineSigningFragment.TAG, which every later
        // lookup uses. commitAllowingStateLoss lets this commit run from async callbacks even
        // after the activity state has been saved.
        transaction.add(R.id.online_container, fragment, OnlineSigningFragment.TAG)
        transaction.commitAllowingStateLoss()
    }

    private fun launchConfirmSignerFragment(
        signingFragment: OnlineSigningFragment,
        recipient: DSEnvelopeRecipient,
        companyName: String?,
        esignAgreement: String?
    ) {
        // Only one confirm-signer dialog is shown at a time. A repeated disclosure request while
        // one is open does nothing.
        if (supportFragmentManager.findFragmentByTag("ConfirmSignerDialogFragment") != null) {
            return
        }

        // With no authenticated user the dialog is treated as self-signing. Otherwise the envelope
        // must already be loaded for isSignerAlsoSender.
        val isSelfSigning = if (user != null) {
            EnvelopeUtils.isSignerAlsoSender(user!!, viewModel.envelope!!, recipient.userId)
        } else {
            true
        }
        val fragment = ConfirmSignerDialogFragment.newInstance(
            envelopeId,
            recipient.recipientId,
            companyName,
            esignAgreement,
            false,
            isSelfSigning,
            viewModel.envelope?.senderName
        )
        fragment.setEnvelopeName(
            viewModel.envelope?.envelopeName
                ?: ""
        )
        // The subtitle is the "now signing" string formatted with the recipient's signer name.
        fragment.subTitle = (
            resources.getString(
                R.string.ds_signing_actionbar_now_signing,
                recipient.signerName
            )
        )
        // The private message and its read-more subscription are set up only when the recipient's
        // note is non-empty.
        if (!TextUtils.isEmpty(recipient.note)) {
            recipient.note?.let {
                fragment.setPrivateMessage(it)
                addPrivateMessageReadMoreClickObserver(
                    signingFragment,
                    fragment.privateMessageReadMoreClickObservable
                )
            }
        }
        addBeginSigningClickObserver(signingFragment, fragment.beginSigningClickObservable)
        fragment.show(supportFragmentManager, "ConfirmSignerDialogFragment")
    }

    /**
     * Each read-more click opens a PrivateMessageDialogFragment with the sender name, company and
     * message, unless one is already showing under its tag. Errors and completion are ignored, and
     * the disposable is held by the delegated CompositeDisposableHandler.
     */
    private fun addPrivateMessageReadMoreClickObserver(
        signingFragment: OnlineSigningFragment,
        clickEvent: Observable<PrivateMessage>
    ) {
        // Work is subscribed on the io scheduler but delivered on the main thread, which showing a
        // dialog fragment requires.
        val disposable = clickEvent.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<PrivateMessage>() {
                override fun onComplete() {}
                override fun onError(e: Throwable) {}
                override fun onNext(privateMessage: PrivateMessage) {
                    if (supportFragmentManager.findFragmentByTag(PrivateMessageDialogFragment.TAG) !=
                        null
                    ) {
                        return
                    }
                    val fragment = PrivateMessageDialogFragment.newInstance(
                        privateMessage.senderName,
                        privateMessage.companyName,
                        privateMessage.message
                    )
                    fragment.show(supportFragmentManager, PrivateMessageDialogFragment.TAG)
                }
            })
        addDisposableToCompositeDisposable(disposable)
    }

    /**
     * Handles the begin-signing click in this order: hide the keyboard, for an in-person signer
     * store the recipient's email through the view model, tell the signing fragment to accept the
     * consumer disclosure, then dismiss the confirm dialog by its tag.
     */
    private fun addBeginSigningClickObserver(
        signingFragment: OnlineSigningFragment,
        clickEvent: Observable<DSEnvelopeRecipient>
    ) {
        val disposable = clickEvent.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<DSEnvelopeRecipient>() {
                override fun onNext(recipient: DSEnvelopeRecipient) {
                    val focusedView: View? = currentFocus
                    focusedView?.let {
                        DSMUtils.hideKeyboard(
                            applicationContext,
                            it
                        )
                    }
                    if (recipient.type == DSRecipientType.IN_PERSON_SIGNER) {
                        viewModel.updateCurrentSignerEmail(recipient)
                    }

                    signingFragment.acceptConsumerDisclosure()
                    val fragment =
                        supportFragmentManager.findFragmentByTag("ConfirmSignerDialogFragment")
                    if (fragment != null) {
                        (fragment as? ConfirmSignerDialogFragment)?.dismissAllowingStateLoss()
                    }
                }

                override fun onError(e: Throwable) {
                    // no-op
                }

                override fun onComplete() {
                    // no-op
                }
            })
        addDisposableToCompositeDisposable(disposable)
    }

    /**
     * Subscribes with a plain Observer, so the disposable is captured in onSubscribe and added to
     * the composite.
     */
    private fun addSignerCallbackObserver(callbackEvent: Observable<DSEnvelopeRecipient>) {
        callbackEvent
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DSEnvelopeRecipient> {
                override fun onSubscribe(disposable: Disposable) {
                    addDisposableToCompositeDisposable(disposable)
                }

                // The selected recipient's URL is fetched, with the result arriving in the
                // signing-URL observer set up in onCreate. The list fragment is removed so the
                // signing fragment can take the container.
                override fun onNext(recipient: DSEnvelopeRecipient) {
                    // Starts the render timer that cacheSigningRenderTelemetryEvent later reads
                    // and clears.
                    viewModel.loadingTimeStart = System.currentTimeMillis()
                    if (user != null) {
                        viewModel.fetchSigningUrl(user!!, envelopeId, recipient)
                    }

                    val fragment = supportFragmentManager.findFragmentByTag(SignersListFragment.TAG)
                    if (fragment != null) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.remove(fragment)
                        transaction.commitAllowingStateLoss()
                    }
                }

                // A stream error without a message falls back to a generic text. It is reported as
                // a DSSigningException, and the activity finishes.
                override fun onError(exception: Throwable) {
                    val errorMessage = exception.message ?: "Error while Signing the envelope"
                    cacheSigningErrorTelemetryEvent(errorMessage)
                    onlineSigningListener?.onError(
                        envelopeId,
                        DSSigningException(errorMessage)
                    )
                    finish()
                }

                override fun onComplete() {
                    // no-op
                }
            })
    }

    /**
     * Wires every envelope-related LiveData of envelopeViewModel to the activity lifecycle. It
     * must run before getEnvelope in onCreate so that the first result is observed.
     */
    private fun initLiveDataObservers() {
        envelopeViewModel.getEnvelopeLiveDataWrapper
            .observe(
                this,
                androidx.lifecycle.Observer { liveDataWrapper: LiveDataWrapper<*, *> ->
                    when (liveDataWrapper.status) {
                        // The loaded envelope is kept in viewModel.envelope, which menus,
                        // telemetry and fragment launches read later. Signing then starts as the
                        // first signer. A null envelope only hides the progress bar.
                        ResourceStatus.SUCCESS -> {
                            toggleProgressBar(false)
                            val envelope = liveDataWrapper.data as DSEnvelope?
                            if (envelope != null) {
                                viewModel.envelope = envelope
                                if (user != null) {
                                    startSigning(user!!, envelope, true)
                                }
                            }
                        }
                        ResourceStatus.ERROR -> {
                            toggleProgressBar(false)
                            DSMLog.e(TAG, "Error in signing: " + (liveDataWrapper.exception as DSSigningException?)?.message)
                            cacheSigningErrorTelemetryEvent((liveDataWrapper.exception as DSSigningException?)?.message)
                            onlineSigningListener?.onError(
                                envelopeId,
                                DSSigningException(
                                    (liveDataWrapper.exception as DSSigningException?)?.message
                                )
                            )
                            finish()
                        }
                        ResourceStatus.LOADING -> toggleProgressBar(true)
                    }
                }
            )

        // Both outcomes end the session as a success. SUCCESS uses the envelope id the wrapper
        // emits; ERROR logs a DSEnvelopeException and uses this activity's envelopeId.
        envelopeViewModel.deleteCachedEnvelopeLiveDataWrapper
            .observe(
                this,
                androidx.lifecycle.Observer { liveDataWrapper: LiveDataWrapper<*, *> ->
                    when (liveDataWrapper.status) {
                        ResourceStatus.SUCCESS -> {
                            val envelopeId = liveDataWrapper.data as String?
                            if (envelopeId != null) {
                                cacheFinishSigningCeremonyTelemetryEvent(envelopeId, null)
                                onlineSigningListener?.onSuccess(envelopeId)
                                finish()
                            }
                        }
                        ResourceStatus.ERROR -> {
                            val exception = DSEnvelopeException(
                                "23",
                                "Error in accessing DB"
                            )
                            DSMLog.e(
                                TAG,
                                exception
                            )
                            cacheFinishSigningCeremonyTelemetryEvent(envelopeId, null)
                            onlineSigningListener?.onSuccess(envelopeId)
                            finish()
                        }
                        ResourceStatus.LOADING -> {
                            // no-op
                        }
                    }
                }
            )

        // Fed by cacheEnvelope in signingFinished. Success and failure both continue to
        // postSigningFinished, so a failed cache write is only logged.
        envelopeViewModel.cacheEnvelopeLiveDataWrapper
            .observe(
                this,
                androidx.lifecycle.Observer { liveDataWrapper: LiveDataWrapper<*, *> ->
                    when (liveDataWrapper.status) {
                        ResourceStatus.SUCCESS -> {
                            val envelopeId = liveDataWrapper.data as String?
                            if (envelopeId != null) {
                                DSMLog.d(TAG, "Updated envelope with recipient status")
                                postSigningFinished(envelopeId)
                            }
                        }
                        ResourceStatus.ERROR -> {
                            val fetchException = liveDataWrapper.exception as
                                DSEnvelopeException?
                            DSMLog.e(
                                TAG,
                                "Failed to update envelope with recipient status" +
                                    fetchException?.message
                            )
                            postSigningFinished(envelopeId)
                        }
                        ResourceStatus.LOADING -> {
                            // no-op
                        }
                    }
                }
            )

        // Fed by restartSigning. An envelope in the CORRECT status makes the signing fragment show
        // a not-available dialog instead of restarting. Any other status restarts with the stored
        // isFirstSigner and viewModel.envelope; the fetched Envelope itself is not stored.
        envelopeViewModel.fetchEnvelopeLiveDataWrapper
            .observe(
                this,
                androidx.lifecycle.Observer { liveDataWrapper: LiveDataWrapper<*, *> ->
                    when (liveDataWrapper.status) {
                        ResourceStatus.SUCCESS -> {
                            val envelope = liveDataWrapper.data as Envelope?
                            if (envelope != null) {
                                DSMLog.d(TAG, "Fetched envelope")
                                if (envelope.status == EnvelopeStatus.CORRECT.status) {
                                    val onlineFragment =
                                        supportFragmentManager.findFragmentByTag(
                                            OnlineSigningFragment.TAG
                                        )
                                    if (onlineFragment != null) {
                                        (onlineFragment as DSIFragment).displayDialog(
                                            supportFragmentManager,
                                            "DialogSigningErrorCorrectTryAgain",
                                            getString(R.string.ds_signing_correct_document_not_available),
                                            getString(R.string.ds_signing_correct_document_not_available_message),
                                            getString(R.string.ds_ok),
                                            null,
                                            null
                                        )
                                    }
                                } else {
                                    if (user != null) {
                                        startSigning(user!!, viewModel.envelope, isFirstSigner)
                                    }
                                }
                            }
                        }
                        ResourceStatus.ERROR -> {
                            val fetchException = liveDataWrapper.exception as
                                DSEnvelopeException?
                            cacheSigningErrorTelemetryEvent(fetchException?.message)
                            onlineSigningListener?.onError(
                                envelopeId,
                                DSSigningException(
                                    (liveDataWrapper.exception as DSEnvelopeException?)?.message
                                )
                            )
                            finish()
                        }
                        ResourceStatus.LOADING -> {
                            // no-op
                        }
                    }
                }
            )

        // Step two of the REST adoption chain. After setRecipientSignature succeeds, the stored
        // signature is requested back, and its image id arrives in the getRecipientDSSignature
        // observer. Failures are only logged.
        envelopeViewModel.setRecipientSignatureLiveDataWrapper
            .observe(
                this,
                androidx.lifecycle.Observer {
                    when (it.status) {
                        ResourceStatus.SUCCESS -> {
                            val onlineFragment =
                                supportFragmentManager.findFragmentByTag(
                                    OnlineSigningFragment.TAG
                                )
                            if (onlineFragment != null) {
                                getRecipientSignature(
                                    onlineFragment as OnlineSigningFragment,
                                    DSSignatureType.SIGNATURE
                                )
                            }
                        }
                        ResourceStatus.ERROR -> DSMLog.e(
                            TAG,
                            "Error while retrieving recipient signature: " +
                                it.exception
                        )
                        ResourceStatus.LOADING -> {
                            // no-op
                        }
                    }
                }
            )

        // Initials counterpart of the observer above. A successful upload requests the stored
        // initials, and a failure is only logged.
        envelopeViewModel.setRecipientInitialsLiveDataWrapper
            .observe(
                this,
                androidx.lifecycle.Observer {
                    when (it.status) {
                        ResourceStatus.SUCCESS -> {
                            val onlineFragment =
                                supportFragmentManager.findFragmentByTag(
                                    OnlineSigningFragment.TAG
                                )
                            if (onlineFragment != null) {
                                getRecipientSignature(
                                    onlineFragment as OnlineSigningFragment,
                                    DSSignatureType.INITIALS
                                )
                            }
                        }
                        ResourceStatus.ERROR -> {
                            DSMLog.e(
                                TAG,
                                "Error while retrieving recipient initials: " +
                                    it.exception
                            )
                        }
                        ResourceStatus.LOADING -> {
                            // no-op
                        }
                    }
                }
            )

        // Last step of the REST chain. The pair carries the signature type first and the
        // UserSignature second, and is passed on only while a signing fragment is attached.
        envelopeViewModel.getRecipientDSSignatureLiveDataWrapper
            .observe(
                this,
                androidx.lifecycle.Observer { liveDataWrapper: LiveDataWrapper<*, *> ->
                    when (liveDataWrapper.status) {
                        ResourceStatus.SUCCESS -> {
                            val dataPair = liveDataWrapper.data as
                                Pair<DSSignatureType, UserSignature>?
                            if (dataPair != null) {
                                val onlineFragment =
                                    supportFragmentManager.findFragmentByTag(
                                        OnlineSigningFragment.TAG
                                    )
                                if (onlineFragment != null) {
                                    adoptFinished(
                                        onlineFragment as OnlineSigningFragment,
                                        dataPair.second,
                                        dataPair.first
                                    )
                                }
                            }
                        }
                        ResourceStatus.ERROR -> {
                            DSMLog.e(
                                TAG,
                                "Error while retrieving recipient signature: " +
                                    liveDataWrapper.exception
                            )
                        }
                        ResourceStatus.LOADING -> {
                            // no-op
                        }
                    }
                }
            )
    }

    /**
     * Continues with the eligible signers: a single signer gets its signing URL fetched,
     * several signers are offered in the signers list, and with none left the activity finishes.
     */
    private fun checkForOtherSigners(
        eligibleRecipients: List<DSEnvelopeRecipient>,
        isFirstSigner: Boolean
    ) {
        // Stored so that a later restart through fetchEnvelope repeats the same first-pass
        // behaviour.
        this.isFirstSigner = isFirstSigner
        when (eligibleRecipients.size) {
            // Exactly one eligible recipient: onStart is sent only on the first pass, then the
            // render timer starts and that recipient's signing URL is fetched.
            1 -> {
                if (isFirstSigner) {
                    onlineSigningListener?.onStart(envelopeId)
                }
                viewModel.loadingTimeStart = System.currentTimeMillis()
                if (user != null) {
                    viewModel.fetchSigningUrl(user!!, envelopeId, eligibleRecipients[0])
                }
            }
            // No eligible recipients. On the first pass this is an error unless the envelope came
            // from a template. On later passes everyone has signed, so ceremony success is
            // reported. Both cases finish.
            0 -> {
                if (isFirstSigner) {
                    DSMLog.e(
                        TAG,
                        "Envelope has no active recipients"
                    )
                    if (fromTemplate) {
                        onlineSigningListener?.onSuccess(envelopeId)
                    } else {
                        cacheSigningErrorTelemetryEvent("Envelope has no active recipients")
                        cacheFinishSigningTelemetryEvent(
                            envelopeId,
                            viewModel.currentSigner,
                            "Envelope has no active recipients"
                        )
                        onlineSigningListener?.onError(
                            envelopeId,
                            DSSigningException("Envelope has no active recipients")
                        )
                    }
                } else {
                    cacheFinishSigningCeremonyTelemetryEvent(envelopeId, null)
                    onlineSigningListener?.onSuccess(envelopeId)
                }
                finish()
            }
            else -> {
                if (isFirstSigner) {
                    onlineSigningListener?.onStart(envelopeId)
                }
                if (!isNativeComponentsInOnlineSigningDisabled) {
                    launchSelectSignersFragment()
                } else {
                    viewModel.loadingTimeStart = System.currentTimeMillis()
                    if (user != null) {
                        viewModel.fetchSigningUrl(user!!, envelopeId, eligibleRecipients[0])
                    }
                }
            }
        }
    }

    /**
     * Sends the recipient-level error first, using an empty id when there is no current signer,
     * then the envelope-level error, and then finishes.
     */
    private fun sendErrorAndFinish(exception: DSSigningException) {
        onlineSigningListener?.onRecipientSigningError(
            envelopeId,
            viewModel
                .currentSigner?.recipientId ?: "",
            exception
        )
        onlineSigningListener?.onError(envelopeId, exception)
        finish()
    }

    /**
     * Runs in this order: success telemetry (a null error records sign_success YES), mark the
     * current signer COMPLETED, notify the listener, remove the signing fragment, and apply the
     * signer status to the envelope. Caching the envelope then leads to postSigningFinished
     * through the cacheEnvelope observer.
     */
    override fun signingFinished() {
        val currentSigner: DSEnvelopeRecipient? = viewModel.currentSigner
        cacheFinishSigningTelemetryEvent(envelopeId, currentSigner, null)
        viewModel.currentSigner?.status = RecipientStatus.COMPLETED
        onlineSigningListener?.onRecipientSigningSuccess(
            envelopeId,
            viewModel
                .currentSigner?.recipientId ?: ""
        )

        val fragment = supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragment)
            transaction.commitAllowingStateLoss()
        }
        viewModel.updateEnvelopeWithCurrentSignerStatus()
        val envelope = viewModel.envelope
        // Without a loaded envelope there is nothing to cache, so the post-signing step runs at
        // once.
        if (envelope != null) {
            envelopeViewModel.cacheEnvelope(envelope)
        } else {
            postSigningFinished(envelopeId)
        }
    }

    /**
     * Records cancel telemetry, reports onCancel with the current recipient's id or an empty
     * string, and finishes.
     */
    override fun signingCanceled() {
        cacheCancelSigningTelemetryEvent(envelopeId, viewModel.currentSigner)
        onlineSigningListener?.onCancel(
            envelopeId,
            viewModel
                .currentSigner?.recipientId ?: ""
        )
        finish()
    }

    /**
     * The finish-signing event carries the error, so it records sign_success NO before the error
     * callbacks.
     */
    override fun signingDeclined() {
        val error = "Signing session is declined"
        cacheFinishSigningTelemetryEvent(envelopeId, viewModel.currentSigner, error)
        sendErrorAndFinish(DSSigningException(error))
    }

    /**
     * The in-memory envelope is marked AUTHFAILED before the error is reported and the activity
     * finishes.
     */
    override fun signingFailedAccessCode() {
        if (viewModel.envelope != null) {
            viewModel.envelope!!.status = EnvelopeStatus.AUTHFAILED
        }
        val error = "Signer has entered wrong access code."
        cacheSigningErrorTelemetryEvent(error, viewModel.currentSigner)
        sendErrorAndFinish(DSSigningException(error))
    }

    /**
     * The canDecline value is not used. Rebuilding the menu makes displayOptionsMenu ask the
     * fragment again, and runOnUiThread keeps the invalidation on the main thread whichever thread
     * delivers the callback.
     */
    override fun signingCanDeclineChanged(canDecline: Boolean) {
        runOnUiThread { invalidateOptionsMenu() }
    }

    /**
     * The confirm dialog opens only when a current signer exists. A null disclosure passes null
     * company and agreement text.
     */
    override fun signingConsumerDisclosureConsentRequested(
        signingFragment: OnlineSigningFragment,
        consumerDisclosure: SigningApiConsumerDisclosure?
    ) {
        val currentSigner: DSEnvelopeRecipient? = viewModel.currentSigner
        if (currentSigner != null) {
            launchConfirmSignerFragment(
                signingFragment,
                currentSigner,
                consumerDisclosure?.senderCompany,
                consumerDisclosure?.esignAgreement
            )
        }
    }

    override fun signingDeclineRequested(declineOptions: SigningApiDeclineOptions?) {
        if (declineOptions != null) {
            showDeclineToSignDialog(declineOptions)
        }
    }

    /**
     * Sends null to the fragment when there is no current signer.
     */
    override fun signingInPersonSignerEmailRequested(signingFragment: OnlineSigningFragment) {
        val currentSigner: DSEnvelopeRecipient? = viewModel.currentSigner
        signingFragment.setInPersonSignerEmail(currentSigner?.email)
    }

    /**
     * Only triggers the refetch. The restart decision is made in the fetchEnvelope observer.
     */
    override fun restartSigning(signingFragment: OnlineSigningFragment) {
        envelopeViewModel.fetchEnvelope(envelopeId)
    }

    /**
     * The tab type string picks what is drawn: SignHere and SignHereOptional draw a signature,
     * while InitialHere and InitialHereOptional draw initials. A null tab or any other type does
     * nothing. A finished drawing is adopted as drawn, a cancel tells the fragment to abandon
     * adoption, and a draw error is only recorded as telemetry.
     */
    override fun signingAdoptSignatureOrInitials(
        signingFragment: OnlineSigningFragment,
        signatureOrInitialsTab: SigningApiAdoptSignatureTabDetails?
    ) {
        if (signatureOrInitialsTab != null) {
            if (signatureOrInitialsTab.type == "SignHere" ||
                signatureOrInitialsTab.type == "SignHereOptional"
            ) {
                drawSignature(object : DSDrawListener {
                    override fun onFinishedDrawing(
                        image: Bitmap,
                        typeDS: DSSignatureType
                    ) {
                        if (image != null) {
                            adoptSignatureOrInitials(
                                signingFragment,
                                image,
                                typeDS,
                                true
                            )
                        }
                    }

                    override fun onDrawCanceled() {
                        signingFragment.cancelAdoptSignatureOrInitials()
                    }

                    override fun onError(error: String?) {
                        cacheSigningErrorTelemetryEvent(error)
                    }
                })
            } else if (signatureOrInitialsTab.type == "InitialHere" ||
                signatureOrInitialsTab.type == "InitialHereOptional"
            ) {
                drawInitials(object : DSDrawListener {
                    override fun onFinishedDrawing(
                        image: Bitmap,
                        typeDS: DSSignatureType
                    ) {
                        if (image != null) {
                            adoptSignatureOrInitials(
                                signingFragment,
                                image,
                                typeDS,
                                true
                            )
                        }
                    }

                    override fun onDrawCanceled() {
                        signingFragment.cancelAdoptSignatureOrInitials()
                    }

                    override fun onError(error: String?) {
                        cacheSigningErrorTelemetryEvent(error)
                    }
                })
            }
        }
    }

    /**
     * The listener is stored on the DSMDomain singleton instead of being passed to the fragment,
     * so each new draw request replaces the previous listener.
     */
    fun drawSignature(drawListener: DSDrawListener) {
        DSMDomain.getInstance().drawListener = drawListener
        val fragment = DrawSignatureFragment.newInstance(DSSignatureType.SIGNATURE)
        fragment.show(supportFragmentManager, DrawSignatureFragment.TAG)
    }

    fun drawInitials(drawListener: DSDrawListener) {
        DSMDomain.getInstance().drawListener = drawListener
        val fragment = DrawSignatureFragment.newInstance(DSSignatureType.INITIALS)
        fragment.show(supportFragmentManager, DrawSignatureFragment.TAG)
    }

    /**
     * First step of the REST chain for UI versions below DS_SIGNING_V2. It uploads the bitmap as
     * the current recipient's signature or initials, and the setRecipient observers continue from
     * there. Other signature types are ignored.
     */
    private fun adoptSignatureREST(
        signingFragment: OnlineSigningFragment,
        image: Bitmap,
        typeDS: DSSignatureType
    ) {
        if (typeDS == DSSignatureType.SIGNATURE) {
            envelopeViewModel.setRecipientSignature(
                envelopeId,
                viewModel.currentSigner?.recipientId.toString(),
                image
            )
        } else if (typeDS == DSSignatureType.INITIALS) {
            envelopeViewModel.setRecipientInitials(
                envelopeId,
                viewModel.currentSigner?.recipientId.toString(),
                image
            )
        }
    }

    /**
     * Hands the fragment the id of the 150-size image for the adopted signature or initials. A
     * non-null UserSignature is required.
     */
    private fun adoptFinished(
        signingFragment: OnlineSigningFragment,
        signature: UserSignature?,
        typeDS: DSSignatureType
    ) {
        if (typeDS == DSSignatureType.SIGNATURE) {
            signingFragment.adoptSignature(signature!!.signature150ImageId.toString())
        } else if (typeDS == DSSignatureType.INITIALS) {
            signingFragment.adoptInitials(signature!!.initials150ImageId.toString())
        }
    }

    /**
     * Used for UI version DS_SIGNING_V2 and above. The bitmap is encoded as PNG, where the quality
     * value has no effect because PNG is lossless. It is then turned into a data URI string and
     * passed to the fragment together with the drawn flag.
     */
    private fun adoptSignatureSigningApi(
        signingFragment: OnlineSigningFragment?,
        image: Bitmap,
        isSignatureDrawn: Boolean
    ) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        val base64String = "data:image/png;base64,$encoded"
        // Base64.DEFAULT inserts line breaks into long output, so they are removed to keep the
        // data URI on a single line.
        val replace = base64String.replace("\n", "")
        signingFragment!!.adoptSignatureOrInitials(replace, isSignatureDrawn)
    }

    /**
     * The result arrives in the getRecipientDSSignature observer, which calls adoptFinished.
     */
    private fun getRecipientSignature(
        signingFragment: OnlineSigningFragment,
        typeDS: DSSignatureType
    ) {
        envelopeViewModel.getRecipientSignature(
            envelopeId,
            viewModel.currentSigner?.recipientId.toString(),
            typeDS
        )
    }

    /**
     * Telemetry is recorded before anything else. The fragment then reports its UI version
     * asynchronously: below 2 (for example 1) the image goes through the REST upload chain, and 2
     * or higher (for example 2) sends the data URI to the fragment. A null version adopts nothing.
     */
    private fun adoptSignatureOrInitials(
        signingFragment: OnlineSigningFragment,
        image: Bitmap,
        typeDS: DSSignatureType,
        isSignatureDrawn: Boolean
    ) {
        cacheSignatureTelemetryEvent(envelopeId, viewModel.currentSigner, typeDS)
        signingFragment.getUiVersion(object :
                OnlineSigningFragmentViewModel.SigningValueCallback<Int> {
                override fun onReceiveValue(value: Int?) {
                    if (value != null) {
                        if (value < DS_SIGNING_V2) {
                            adoptSignatureREST(signingFragment, image, typeDS)
                        } else {
                            adoptSignatureSigningApi(
                                signingFragment,
                                image,
                                isSignatureDrawn
                            )
                        }
                    }
                }
            })
    }

    /**
     * Only logged. No state changes once the fragment reports an adoption.
     */
    override fun signingSignatureOrInitialsAdopted() {
        DSMLog.d(TAG, "signature / initials successfully adopted")
    }

    /**
     * The confirmation's buttons come back through the genericConfirmation methods with the tag
     * DialogSigningApplyFormFields, and those methods forward it to the signing fragment.
     */
    override fun signingFoundFormFields(signingFragment: OnlineSigningFragment) {
        signingFragment.displayDialog(
            supportFragmentManager,
            "DialogSigningApplyFormFields",
            getString(R.string.ds_signing_apply_form_fields),
            getString(R.string.ds_signing_apply_form_fields_confirm),
            getString(R.string.ds_ok),
            getString(R.string.ds_common_cancel),
            null,
            false
        )
    }

    /**
     * A null message still produces a DSSigningException. Error telemetry is recorded for the
     * current signer before the recipient and envelope errors are sent.
     */
    override fun finishSigningWithError(errorMessage: String?) {
        cacheSigningErrorTelemetryEvent(errorMessage, viewModel.currentSigner)
        sendErrorAndFinish(DSSigningException(errorMessage))
    }

    /**
     * Same menu refresh as signingCanDeclineChanged: runOnUiThread ensures the invalidation runs
     * on the main thread.
     */
    override fun updateMenuOptions() {
        runOnUiThread { invalidateOptionsMenu() }
    }

    /**
     * Caches the render time telemetry event of the signing session, measured from the stored
     * loading start time to [loadEndTime].
     */
    override fun cacheSigningRenderTelemetryEvent(loadEndTime: Long) {
        val entries: MutableMap<String, String> = HashMap()
        entries["envelopeID"] = envelopeId
        entries["is_captive_signing"] = isCaptiveSigning.toString()

        // The with-URL key repeats the captive flag's value and appears only for sessions started
        // from a signing URL.
        if (signingURL != null) {
            entries["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }
        if (viewModel.currentSigner != null) {
            entries["recipientID"] = viewModel.currentSigner!!.recipientId.toString()
            // The current signer is cast to DSRecipient to derive its signer type for the
            // signing_type entry.
            entries["signing_type"] = RecipientUtils.getSignerType(viewModel.currentSigner as DSRecipient).type
            if (viewModel.currentSigner!!.clientUserId != null) {
                entries["clientUserId"] = viewModel.currentSigner!!.clientUserId!!
            }
        }
        // Elapsed milliseconds since the URL fetch started. For example, a start of 1000 and an
        // end of 3500 store "2500". Without a start the key is left out.
        if (viewModel.loadingTimeStart != null) {
            val signingSessionRenderTime = loadEndTime - viewModel.loadingTimeStart!!
            entries["signingSessionRenderTime"] = signingSessionRenderTime.toString()
        }
        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_RENDER_TIME.category,
            TelemetryEventCategory.ONLINE_SIGNING_RENDER_TIME.event,
            entries
        )
        // Clearing the start means each fetch is timed once. A second render report without a new
        // fetch omits the render time.
        viewModel.loadingTimeStart = null
    }

    override fun setTitle(title: String) {
        toolbarTitleTv.text = title
    }

    override fun setSubTitle(subTitle: String) {
        // An empty subtitle hides the view, so the toolbar shows only the title.
        if (TextUtils.isEmpty(subTitle)) {
            toolbarSubTitleTv.visibility = View.GONE
        } else {
            toolbarSubTitleTv.text = subTitle
            toolbarSubTitleTv.visibility = View.VISIBLE
        }
    }

    /**
     * The dialog is dismissed first. The reason and the consent-withdrawn flag then go to the
     * signing fragment if one is attached; otherwise the decline goes nowhere.
     */
    override fun declineToSignDeclined(
        declineFragment: DeclineToSignDialogFragment?,
        reason: String?,
        consentWithdrawn: Boolean
    ) {
        declineFragment?.dismiss()
        val onlineFragment = supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
        (onlineFragment as? OnlineSigningFragment)?.declineSigning(reason, consentWithdrawn)
    }

    override fun declineToSignCanceled(declineFragment: DeclineToSignDialogFragment?) {
        declineFragment?.dismiss()
    }

    /**
     * Only REQUEST_POST_SIGNING is handled. RESULT_SIGN_NEXT starts the next eligible signer, and
     * any other result code ends the ceremony as a success.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_POST_SIGNING) {
            if (resultCode == PostSigningActivity.RESULT_SIGN_NEXT) {
                if (user != null) {
                    startSigning(user!!, viewModel.envelope, false)
                }
            } else {
                cacheFinishSigningCeremonyTelemetryEvent(envelopeId, null)
                onlineSigningListener?.onSuccess(envelopeId)
                finish()
            }
        }
    }

    /**
     * Sends a cacheTelemetryEvent to [TelemetryEventCategory.ONLINE_SIGNING_ERROR]
     * when Error is encountered during the process of signing
     *
     * @param recipient The current signer
     * @param error Error message
     */
    fun cacheSigningErrorTelemetryEvent(error: String?, recipient: DSEnvelopeRecipient? = null) {
        val entries: MutableMap<String, String> = HashMap()
        entries["envelopeID"] = envelopeId
        // The error_reason key is left out when no message is given, for example when an exception
        // had no message.
        if (error != null) {
            entries["error_reason"] = error
        }
        entries["is_captive_signing"] = isCaptiveSigning.toString()
        if (signingURL != null) {
            entries["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }
        if (recipient != null) {
            entries["recipientID"] = recipient.recipientId.toString()
            entries["signing_type"] = RecipientUtils.getSignerType(recipient).type
            if (recipient.clientUserId != null) {
                entries["clientUserId"] = recipient.clientUserId!!
            }
        }
        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_ERROR.category,
            TelemetryEventCategory.ONLINE_SIGNING_ERROR.event,
            entries
        )
    }

    /**
     * Sends a cacheTelemetryEvent to [TelemetryEventCategory.ONLINE_SIGNING_START_SIGNING]
     * when the signing process is started
     */
    @Throws(DSMCoreException::class)
    private fun cacheStartSigningTelemetryEvent(
        envelopeId: String,
        recipient: DSEnvelopeRecipient
    ) {
        val entries: MutableMap<String, String> = HashMap()
        // The signer type string comes from RecipientUtils for this recipient, the same way as in
        // the other telemetry events.
        entries["signing_type"] = RecipientUtils.getSignerType(recipient).type
        entries["envelopeID"] = envelopeId
        entries["recipientID"] = recipient.recipientId.toString()
        entries["is_captive_signing"] = isCaptiveSigning.toString()
        if (signingURL != null) {
            entries["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }
        if (recipient.clientUserId != null) {
            entries["clientUserId"] = recipient.clientUserId!!
        }
        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_START_SIGNING.category,
            TelemetryEventCategory.ONLINE_SIGNING_START_SIGNING.event,
            entries
        )
    }

    /**
     * Sends a cacheTelemetryEvent to [TelemetryEventCategory.ONLINE_SIGNING_FINISH_SIGNING]
     * when the signing process is finished
     *
     * @param recipient The current signer
     * @param error Error Message
     */
    private fun cacheFinishSigningTelemetryEvent(
        envelopeId: String,
        recipient: DSEnvelopeRecipient?,
        error: String?
    ) {
        val entries: MutableMap<String, String> = HashMap()
        entries["envelopeID"] = envelopeId
        entries["is_captive_signing"] = isCaptiveSigning.toString()
        if (signingURL != null) {
            entries["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }
        // Envelope-derived keys, namely the id stamping setting and whether the envelope contains
        // anchor tags, are added only once an envelope is loaded.
        val envelope = viewModel.envelope
        if (envelope != null) {
            if (envelope.envelopeIdStamping != null) {
                entries["envelopeIdStamping"] = envelope.envelopeIdStamping.toString()
            }
            val containsAnchorTags = EnvelopeUtils.containsAnchorTags(envelope)
            entries["anchor_tags"] = containsAnchorTags.toString()
        }
        if (recipient != null) {
            entries["recipientID"] = recipient.recipientId.toString()
            entries["signing_type"] = RecipientUtils.getSignerType(recipient).type
            if (recipient.clientUserId != null) {
                entries["clientUserId"] = recipient.clientUserId!!
            }
        }
        // A null error records sign_success YES. Any message records NO and stores the message as
        // error_reason.
        if (error != null) {
            entries["error_reason"] = error
            entries["sign_success"] = Status.NO.state
        } else {
            entries["sign_success"] = Status.YES.state
        }
        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_FINISH_SIGNING.category,
            TelemetryEventCategory.ONLINE_SIGNING_FINISH_SIGNING.event,
            entries
        )
    }

    /**
     * Sends a cacheTelemetryEvent to [TelemetryEventCategory.ONLINE_SIGNING_SIGNATURE]
     * or [TelemetryEventCategory.ONLINE_SIGNING_INITIALS] when a Signature is Adopted
     *
     * @param recipient The current signer
     */
    private fun cacheSignatureTelemetryEvent(
        envelopeId: String,
        recipient: DSEnvelopeRecipient?,
        typeDS: DSSignatureType
    ) {
        // INITIALS records the initials event, and every other type records the signature event.
        // The adoption method is always DRAW, since adoptSignatureOrInitials is the only caller
        // and it handles drawn images.
        val eventType = if (typeDS == DSSignatureType.INITIALS) {
            TelemetryEventCategory.ONLINE_SIGNING_INITIALS
        } else {
            TelemetryEventCategory.ONLINE_SIGNING_SIGNATURE
        }
        val entries: MutableMap<String, String> = HashMap()
        entries["envelopeID"] = envelopeId
        entries["is_captive_signing"] = isCaptiveSigning.toString()
        if (signingURL != null) {
            entries["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }
        if (recipient != null) {
            entries["recipientID"] = recipient.recipientId.toString()
            entries["signing_type"] = RecipientUtils.getSignerType(recipient).type
            if (recipient.clientUserId != null) {
                entries["clientUserId"] = recipient.clientUserId!!
            }
        }
        entries["adoption_method"] = SignAdoptionMethod.DRAW.method
        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            eventType.category,
            eventType.event,
            entries
        )
    }

    /**
     * Sends a cacheTelemetryEvent to [TelemetryEventCategory.ONLINE_SIGNING_CANCEL_SIGNING]
     * when the signing process is cancelled by signer
     *
     * @param recipient The current signer
     */
    private fun cacheCancelSigningTelemetryEvent(
        envelopeId: String,
        recipient: DSEnvelopeRecipient?
    ) {
        // Uses the same common keys as the other events, with recipient details only when a
        // current signer is known.
        val entries: MutableMap<String, String> = HashMap()
        entries["envelopeID"] = envelopeId
        entries["is_captive_signing"] = isCaptiveSigning.toString()
        if (signingURL != null) {
            entries["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }
        if (recipient != null) {
            entries["recipientID"] = recipient.recipientId.toString()
            entries["signing_type"] = RecipientUtils.getSignerType(recipient).type
            if (recipient.clientUserId != null) {
                entries["clientUserId"] = recipient.clientUserId!!
            }
        }
        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_CANCEL_SIGNING.category,
            TelemetryEventCategory.ONLINE_SIGNING_CANCEL_SIGNING.event,
            entries
        )
    }

    /**
     * Sends a cacheTelemetryEvent to [TelemetryEventCategory.ONLINE_SIGNING_FINISH_SIGNING_CEREMONY]
     * when the signing ceremony is finished
     * @param error Error Message
     */
    fun cacheFinishSigningCeremonyTelemetryEvent(envelopeId: String, error: String?) {
        val entries: MutableMap<String, String> = HashMap()
        entries["envelopeID"] = envelopeId
        // Every call inside this class passes a null error, so those events never carry
        // error_reason.
        if (error != null) {
            entries["error_reason"] = error
        }
        entries["is_captive_signing"] = isCaptiveSigning.toString()
        if (signingURL != null) {
            entries["is_captive_signing_with_url"] = isCaptiveSigning.toString()
        }
        DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(
            TelemetryEventCategory.ONLINE_SIGNING_FINISH_SIGNING_CEREMONY.category,
            TelemetryEventCategory.ONLINE_SIGNING_FINISH_SIGNING_CEREMONY.event,
            entries
        )
    }

    /**
     * The dialog tag is forwarded to the signing fragment so it can tell which confirmation was
     * answered. With no fragment attached, the action is dropped.
     */
    override fun genericConfirmationPositiveAction(tag: String?) {
        val onlineFragment = supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
        (onlineFragment as? OnlineSigningFragment)?.genericConfirmationPositiveAction(tag)
    }

    /**
     * Forwards the neutral button with its tag. Nothing happens without a signing fragment.
     */
    override fun genericConfirmationNeutralAction(tag: String?) {
        val onlineFragment = supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
        (onlineFragment as? OnlineSigningFragment)?.genericConfirmationNeutralAction(tag)
    }

    /**
     * Forwards the negative button with its tag. Nothing happens without a signing fragment.
     */
    override fun genericConfirmationNegativeAction(tag: String?) {
        val onlineFragment = supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
        (onlineFragment as? OnlineSigningFragment)?.genericConfirmationNegativeAction(tag)
    }

    /**
     * Forwards back presses on a confirmation dialog with its tag. Nothing happens without a
     * signing fragment.
     */
    override fun genericConfirmationBackPressed(tag: String?) {
        val onlineFragment = supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)
        (onlineFragment as? OnlineSigningFragment)?.genericConfirmationBackPressed(tag)
    }

    /**
     * Open so a subclass can supply a different listener. By default the listener is read from the
     * DSMDomain singleton.
     */
    @Throws(DSMException::class)
    open fun getSigningListener(): DSOnlineSigningListener? {
        return DSMDomain.getInstance().onlineSigningListener
    }

    /**
     * The extra keys must match the ones written by getIntent. ClientUserId, RecipientId and
     * SigningURL are not written by getIntent here and stay null unless another caller sets them.
     */
    private fun extractIntent() {
        envelopeId = intent?.getStringExtra("EnvelopeId") ?: ""
        fromTemplate = intent?.getBooleanExtra(EXTRA_FROM_TEMPLATE, false) ?: false
        // A missing or wrongly typed extra becomes null through the safe cast.
        currState = intent?.getSerializableExtra("CurrentState")
            as? PostSigningActivity.CurrentState
        recipientClientUserId = intent?.getStringExtra("ClientUserId")
        recipientId = intent?.getStringExtra("RecipientId")
        signingURL = intent?.getStringExtra("SigningURL")
    }

    /**
     * False in this class. A subclass that returns true hides the action bar, skips the
     * completion-screen branch in postSigningFinished, passes the flag to the view model and
     * records it in telemetry.
     */
    open val isCaptiveSigning: Boolean
        get() = false

    companion object {
        private const val EXTRA_FROM_TEMPLATE = "fromTemplate"
        /**
         * Request code matched in onActivityResult for the PostSigningActivity result.
         */
        const val REQUEST_POST_SIGNING = 100
        private val TAG = OnlineSigningActivity::class.java.simpleName
        /**
         * UI versions below this value take the REST adoption path in adoptSignatureOrInitials.
         */
        private const val DS_SIGNING_V2 = 2

        /**
         * Used in onCreate when the signing-URL LiveData reports ERROR without an exception.
         */
        const val ERROR_LIVEDATA_ERROR = "Error loading exception from LiveData"

        const val ERROR_LIVEDATA_SUCCESS_NO_DATA = "LiveData status success, but error loading data"

        /**
         * Builds the launch intent with the envelope id, the template flag and an optional
         * CurrentState, using the keys extractIntent reads back.
         */
        fun getIntent(
            context: Context,
            envelopeId: String,
            fromTemplate: Boolean,
            currState: PostSigningActivity.CurrentState? = null
        ): Intent {
            val myIntent =
                Intent(context, OnlineSigningActivity::class.java)
            myIntent.putExtra("EnvelopeId", envelopeId)
            myIntent.putExtra(EXTRA_FROM_TEMPLATE, fromTemplate)
            myIntent.putExtra("CurrentState", currState)
            return myIntent
        }
    }
}
