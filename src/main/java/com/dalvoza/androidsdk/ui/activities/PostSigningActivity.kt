/*
 * Shows the screen a signer sees after finishing, loads the envelope and decides what the toolbar
 * Done action does next. onCreate reads the launch extras, creates both view models, registers the
 * LiveData observers and requests the envelope. When the envelope arrives, the observer stores it
 * and the matching signer in PostSigningActivityViewModel, then setUIText fills the labels and
 * computes nextState. onOptionsItemSelected acts on nextState, which getNextState computes
 * together with extraCurrentState and extraRecipientId. Done can end with a result code, a
 * relaunch of the offline signing screen, or a cached-envelope delete whose observer finishes the
 * activity.
 */
package com.dalvoza.androidsdk.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dalvoza.androidsdk.connector.DSMSDKConnector
import com.dalvoza.androidsdk.connector.offline.DSMOfflineEvent
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.domain.util.RecipientSection
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.util.BrandingUtils
import com.dalvoza.androidsdk.ui.viewmodels.EnvelopeViewModel
import com.dalvoza.androidsdk.ui.viewmodels.PostSigningActivityViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory

/**
 * The Activity that appears when signing is complete.
 */
class PostSigningActivity : DSIActivity() {

    companion object {
        private var TAG = PostSigningActivity::class.java.simpleName
        /**
         * Equals Activity.RESULT_FIRST_USER (1). Online callers receive it from both the
         * BACK_TO_SIGNERS and OPEN_SIGNING paths.
         */
        const val RESULT_SIGN_NEXT = 1

        /**
         * The extra keys written here must match the ones onCreate reads back. CurrentState is an
         * enum and therefore Serializable, so it travels through putExtra(String, Serializable),
         * and a null state or recipient id is stored as null.
         */
        fun getIntent(
            context: Context,
            envelopeId: String,
            recipientId: String?,
            isOfflineSigning: Boolean,
            currState: CurrentState?
        ): Intent {
            val intent = Intent(context, PostSigningActivity::class.java)
            intent.putExtra("EnvelopeId", envelopeId)
            intent.putExtra("RecipientId", recipientId)
            intent.putExtra("IsOfflineSigning", isOfflineSigning)
            intent.putExtra("CurrentState", currState)
            return intent
        }
    }

    private lateinit var viewModel: PostSigningActivityViewModel
    private lateinit var envelopeViewModel: EnvelopeViewModel
    private lateinit var actionTv: TextView
    private lateinit var instructionTv: TextView
    private lateinit var instructionTv2: TextView
    private lateinit var toolbarTitleTv: TextView

    private var envelopeId: String? = null
    private var currentState: CurrentState? = null
    private var recipientId: String? = null
    private var isOfflineSigning: Boolean? = null

    /**
     * Stays null until the envelope has loaded and determineNext has run. Until then, Done and
     * every other menu item are consumed without action.
     */
    private var nextState: NextState? = null

    // State handed on to OfflineSigningActivity
    private var extraCurrentState: CurrentState? = null
    /**
     * Set only when exactly one immediate post signer remains, and read only on the offline
     * OPEN_SIGNING path.
     */
    private var extraRecipientId: String? = null

    enum class CurrentState {
        IPS_FINISHED,
        ALL_SIGNERS_FINISHED
    }

    enum class NextState {
        OPEN_SIGNING,
        BACK_TO_SIGNERS,
        ADD_TO_SYNC_QUEUE,
        FINISHED_ONLINE_SIGNING
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ds_post_signing_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        toolbarTitleTv = findViewById(R.id.toolbar_title)
        toolbarTitleTv.text = resources.getString(R.string.ds_signing_complete_title)
        BrandingUtils.applyCustomAppearance(
            DSMDomain.getInstance().appearance,
            window,
            toolbar,
            findViewById(R.id.toolbar_logo),
            toolbarTitleTv,
            findViewById(R.id.toolbar_sub_title)
        )

        // Without extras the activity finishes before the view models or observers exist, so no
        // envelope request is made.
        val extras = intent.extras
        if (extras == null) {
            DSMLog.d(TAG, "No extras in intent")
            finish()
            return
        }

        envelopeId = extras.getString("EnvelopeId")
        recipientId = extras.getString("RecipientId")
        // getBoolean returns false when the key is absent, so from here on isOfflineSigning is
        // never null, despite its nullable type.
        isOfflineSigning = extras.getBoolean("IsOfflineSigning")
        // as? yields null for a missing or foreign value. setUIText then leaves the labels
        // unchanged and determineNext leaves nextState null.
        currentState = extras.getSerializable("CurrentState") as? CurrentState

        actionTv = findViewById(R.id.action_text)
        instructionTv = findViewById(R.id.instruction_text)
        instructionTv2 = findViewById(R.id.instruction_text2)

        // Both providers are scoped to this activity, so the view models and their LiveData
        // survive configuration changes.
        viewModel =
            ViewModelProviders.of(this, ViewModelFactory()).get(PostSigningActivityViewModel::class.java)
        envelopeViewModel =
            ViewModelProviders.of(this, ViewModelFactory()).get(EnvelopeViewModel::class.java)

        // Observers are attached before the request so the loaded or failed result reaches their
        // handlers.
        initLiveDataObservers()

        // The flag passed is true only for online signing. With no envelope id, nothing loads and
        // the screen keeps its default text.
        envelopeId?.let { envelopeViewModel.getEnvelope(it, isOfflineSigning == false) }
    }

    /**
     * Not calling super keeps the system back action from finishing the activity, so Done is the
     * only way out.
     */
    override fun onBackPressed() {
        // Ignore device's back button click. Clicking back on this view is not allowed
        DSMLog.d(TAG, "Click on device's back button is disabled for this activity")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.post_signing, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The local copy lets the when below match on a non-null value.
        val nextState = nextState
        if (nextState != null) {
            if (item.itemId == R.id.action_done) {
                when (nextState) {
                    NextState.ADD_TO_SYNC_QUEUE -> {
                        if (isOfflineSigning == false) {
                            // Only online signing reports a result back
                            setResult(RESULT_OK)
                        }
                        // If offlineSigningConnector is null, the exit event is skipped and the
                        // activity still finishes.
                        DSMSDKConnector.offlineSigningConnector?.onEvent(
                            DSMOfflineEvent.OnExitAfterCompletion(
                                envelopeId
                            )
                        )
                        finish()
                    }
                    NextState.BACK_TO_SIGNERS -> {
                        if (isOfflineSigning == true) {
                            // Return to OfflineSigningActivity, launched by class name, with the new state
                            try {
                                // The class is looked up by name, and a throwaway instance is
                                // created only to obtain its Class for the Intent. Any lookup or
                                // construction exception is caught below and simply finishes the
                                // activity.
                                Class.forName("com.dalvoza.androidsdk.offline.ui.activities.OfflineSigningActivity")
                                    .newInstance()?.let {
                                        val signingIntent = Intent(this, it.javaClass)
                                        signingIntent.putExtra("EnvelopeId", envelopeId)
                                        // getNextState sets extraCurrentState to IPS_FINISHED on
                                        // the same path that chooses BACK_TO_SIGNERS.
                                        extraCurrentState?.let { state ->
                                            signingIntent.putExtra("CurrentState", state)
                                        }
                                        startActivity(signingIntent)
                                        finish()
                                    } ?: finish()
                            } catch (e: Exception) {
                                DSMLog.e(TAG, "Error while launching OfflineSigningActivity " + e.message)
                                finish()
                            }
                        } else {
                            setResult(RESULT_SIGN_NEXT)
                            finish()
                        }
                    }
                    NextState.OPEN_SIGNING -> {
                        if (isOfflineSigning == true) {
                            // Only one Immediate Post Signer is left, so continue signing in OfflineSigningActivity
                            try {
                                Class.forName("com.dalvoza.androidsdk.offline.ui.activities.OfflineSigningActivity")
                                    .newInstance()?.let {
                                        val signingIntent = Intent(this, it.javaClass)
                                        signingIntent.putExtra("EnvelopeId", envelopeId)
                                        // getNextState does not assign extraCurrentState when it
                                        // picks OPEN_SIGNING, so this extra carries whatever value
                                        // the field already held, normally null.
                                        signingIntent.putExtra("CurrentState", extraCurrentState)
                                        signingIntent.putExtra("RecipientId", extraRecipientId)
                                        startActivity(signingIntent)
                                        finish()
                                    } ?: finish()
                            } catch (e: Exception) {
                                DSMLog.e(TAG, "Error while launching OfflineSigningActivity " + e.message)
                                finish()
                            }
                        } else {
                            // Online callers get the same result here as from BACK_TO_SIGNERS.
                            setResult(RESULT_SIGN_NEXT)
                            finish()
                        }
                    }
                    // finish is deferred here; the deleteCachedEnvelope observer closes the
                    // activity once the delete succeeds or fails.
                    NextState.FINISHED_ONLINE_SIGNING -> {
                        // There are no more immediate post signers. We can now delete the cached Envelope
                        envelopeId?.let { envelopeViewModel.deleteCachedEnvelope(it) }
                    }
                }
                return true
            }
            // With nextState known, items other than Done fall through to the default handling.
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The envelope load feeds setUIText. The cached-envelope delete is the last step before
     * closing on the FINISHED_ONLINE_SIGNING path.
     */
    private fun initLiveDataObservers() {
        envelopeViewModel.getEnvelopeLiveDataWrapper.observe(this, Observer<LiveDataWrapper<*, *>> { liveDataWrapper ->
            when (liveDataWrapper.status) {
                ResourceStatus.SUCCESS -> {
                    // A successful result with null data is ignored, so the labels and nextState
                    // stay unset.
                    val envelope = liveDataWrapper.data as DSEnvelope?
                    if (envelope != null) {
                        viewModel.envelope = envelope
                        // Iterate through all the signers and store the current signer here
                        val currentSignerRecipientMatchingId = viewModel.envelope?.recipients?.find { it.recipientId == recipientId }
                        currentSignerRecipientMatchingId?.let { viewModel.currentSigner = it }
                        setUIText()
                    }
                }
                // A load error shows a toast and closes the screen, so Done is never offered
                // without an envelope.
                ResourceStatus.ERROR -> {
                    DSMLog.e(TAG, "Failed to get cached template")
                    Toast.makeText(applicationContext, "Failed to get cached template", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
                else -> {
                }
            }
        })

        // Both success and error finish the activity, so pressing Done on FINISHED_ONLINE_SIGNING
        // closes the screen whatever the delete outcome.
        envelopeViewModel.deleteCachedEnvelopeLiveDataWrapper.observe(this, Observer<LiveDataWrapper<*, *>> { liveDataWrapper ->
            when (liveDataWrapper.status) {
                ResourceStatus.SUCCESS -> {
                    finish()
                }
                ResourceStatus.ERROR -> {
                    finish()
                }
                else -> {
                }
            }
        })
    }

    /**
     * This must run after viewModel.envelope is set, because determineNext reaches getNextState,
     * which reads the envelope's recipients.
     */
    private fun setUIText() {
        setTitle()
        when (currentState) {
            CurrentState.IPS_FINISHED -> {
                actionTv.text = getString(R.string.ds_signing_finished_signing)
                instructionTv.visibility = View.GONE
                instructionTv2.visibility = View.VISIBLE
                instructionTv2.text = getString(R.string.ds_signing_hand_back_device)
            }
            CurrentState.ALL_SIGNERS_FINISHED -> {
                actionTv.text = getString(R.string.ds_signing_all_signed)
                instructionTv2.visibility = View.GONE
                instructionTv.visibility = View.VISIBLE
                instructionTv.text = getString(R.string.ds_signing_send_doc_remaining_after_offline)
            }
            else -> {
            }
        }

        determineNext()

        // For offline signing, the envelope update runs as soon as the screen shows the sync-queue
        // outcome, before Done is pressed.
        if (nextState == NextState.ADD_TO_SYNC_QUEUE && isOfflineSigning == true) {
            EnvelopeUtils.updateEnvelope(null, envelopeId, TAG)
        }
    }

    /**
     * The toolbar title was already set in onCreate. This only hides the up arrow and, for
     * IPS_FINISHED, sets the same title again when an action bar exists.
     */
    private fun setTitle() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(false)
            if (currentState === CurrentState.IPS_FINISHED) {
                toolbarTitleTv.text = getString(R.string.ds_signing_complete_title)
            }
        }
    }

    /**
     * Based on the current signing state, determines what happens after the Done button is pressed.
     */
    private fun determineNext() {
        // A null state leaves nextState null. The when covers both enum values, so no else branch
        // is needed.
        val currentState = currentState
        if (currentState != null) {
            nextState = when (currentState) {
                CurrentState.IPS_FINISHED -> {
                    getNextState(currentState)
                }
                CurrentState.ALL_SIGNERS_FINISHED -> {
                    // All next recipients have completed signing.
                    NextState.ADD_TO_SYNC_QUEUE
                }
            }
        }
    }

    /**
     * Based on the current recipient & current state determine what action
     * should be taken.
     *
     */
    private fun getNextState(currState: CurrentState): NextState {
        // Example: CURRENT holds 3 recipients on an envelope with a server-assigned id, and one is
        // removed by the tab filter. Two remain, so the result is BACK_TO_SIGNERS. With exactly
        // one left, the result is OPEN_SIGNING with extraRecipientId set. With none left, offline
        // signing gets ADD_TO_SYNC_QUEUE and online signing gets FINISHED_ONLINE_SIGNING.
        var nextState: NextState
        val authUser = AuthUtils.getAuthUser().user
        // Get list of immediate post signers for the current envelope.
        val sortedRecipientsForUser =
            RecipientUtils.getSortedRecipientsForUser(
                authUser,
                viewModel.envelope?.recipients,
                recipientId,
                false,
                isOfflineSigning == true
            )
        // A missing CURRENT section becomes an empty list, which leads to the no-signers outcome.
        var immediatePostSignerList =
            sortedRecipientsForUser[RecipientSection.CURRENT] as ArrayList<DSRecipient>?
        if (immediatePostSignerList == null) {
            immediatePostSignerList = ArrayList()
        }
        // Only for envelopes with a server-assigned id are recipients removed when
        // areRequiredAndReadOnlyEmptyTextTabsAvailable returns true for them.
        if (viewModel.envelope?.hasServerAssignedId == true) {
            val assignmentsToBeHandledOnline =
                immediatePostSignerList.filter { !RecipientUtils.areRequiredAndReadOnlyEmptyTextTabsAvailable(it) }
            immediatePostSignerList = ArrayList(assignmentsToBeHandledOnline)
        }
        // determineNext calls this only for IPS_FINISHED, so in practice the branch depends only
        // on whether any signers remain.
        if (currState == CurrentState.IPS_FINISHED && immediatePostSignerList.isNotEmpty()) {
            if (immediatePostSignerList.size == 1) {
                extraRecipientId = immediatePostSignerList[0].recipientId
                nextState = NextState.OPEN_SIGNING
            } else {
                extraCurrentState = CurrentState.IPS_FINISHED
                nextState = NextState.BACK_TO_SIGNERS
            }
        } else {
            nextState = if (isOfflineSigning == true) {
                NextState.ADD_TO_SYNC_QUEUE
            } else {
                NextState.FINISHED_ONLINE_SIGNING
            }
        }
        return nextState
    }
}
