/*
 * Shows the recipients of one envelope that the authenticated user may sign as, and passes a
 * tapped recipient to whoever subscribed to callbackEvent. onViewCreated reads the arguments that
 * newInstance wrote, asks EnvelopeViewModel for the envelope and observes its LiveData. Each
 * SUCCESS fills signersMap with recipient-to-enabled entries, which OfflineSigningSignersAdapter
 * renders. Clicks from the adapter's clickEvent are relayed onto signerCallbackSubject on the main
 * thread, and a missing envelope id or a load ERROR ends that subject with onError. The adapter
 * subscription is held in compositeDisposableHandler and released in onDestroyView.
 */
package com.dalvoza.androidsdk.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.PostSigningActivity
import com.dalvoza.androidsdk.ui.adapters.OfflineSigningSignersAdapter
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.viewmodels.EnvelopeViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory
import com.dalvoza.androidsdk.util.RecipientStatus
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Fragment to load Signers list eligible to perform signing.
 */
class SignersListFragment : DSIFragment(), IDisposableHandler {
    private lateinit var rootView: View
    /**
     * Null when the argument is absent; onViewCreated then ends the callback subject with an error
     * instead of loading.
     */
    private var envelopeId: String? = null
    private lateinit var envelopeViewModel: EnvelopeViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    /**
     * Set only when AuthUtils returns an authenticated user; the eligibility filters in
     * initLiveDataObservers read it, and those observers are registered only after it is set.
     */
    private lateinit var user: DSUser
    private var currentState: PostSigningActivity.CurrentState? = null
    /**
     * Null when the fragment has no arguments bundle; every check compares it with false, so null
     * takes the offline branch.
     */
    private var isOfflineSigning: Boolean? = null
    private val compositeDisposableHandler = CompositeDisposableHandler()
    /**
     * Insertion-ordered map from recipient to whether its row is enabled. The adapter gets this
     * same instance at construction and again through setData, and SUCCESS updates add to it
     * without clearing it, so a recipient already present only has its flag replaced.
     */
    private var signersMap: LinkedHashMap<DSRecipient, Boolean> = LinkedHashMap()
    private var signerListAdapter: OfflineSigningSignersAdapter = OfflineSigningSignersAdapter(signersMap)
    /**
     * A PublishSubject does not replay, so the parent must subscribe through callbackEvent
     * before onViewCreated runs or it misses early clicks and errors. After onError it emits
     * nothing more.
     */
    private val signerCallbackSubject: PublishSubject<DSEnvelopeRecipient> = PublishSubject.create()
    
    /**
     * Interface for SignersListFragment.
     */
    interface ISignersListFragment : DSIFragment.IDSIFragment
    companion object {
        val TAG = "SignersListFragment"

        /**
         * @param envelopeId Id of the Envelope being signed.
         * @param currentState State of the custom back stack used to perform offline signing back navigation.
         * @param isOfflineSigning Flag indicating whether signing is online or offline.
         */
        fun newInstance(envelopeId: String, currentState: PostSigningActivity.CurrentState?, isOfflineSigning: Boolean = true): SignersListFragment {
            // These keys must match the ones read in onViewCreated. isOfflineSigning defaults to
            // true, so callers that omit it get the offline filtering.
            val arguments: Bundle = Bundle()
            arguments.putString("EnvelopeId", envelopeId)
            arguments.putSerializable("CurrentState", currentState)
            arguments.putBoolean("IsOfflineSigning", isOfflineSigning)
            val signersListFragment = SignersListFragment()
            signersListFragment.arguments = arguments
            return signersListFragment
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.ds_offline_signing_signers_fragment, container, false)
        // The title is set only when the hosting activity implements ISignersListFragment;
        // otherwise it is left unchanged.
        if (activity is ISignersListFragment) {
            (activity as ISignersListFragment?)!!.setTitle(getString(R.string.ds_offline_signing_select_signer))
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = rootView.findViewById(R.id.ds_offline_signing_signers_recycler_view)
        progressBar = rootView.findViewById(R.id.ds_signing_progress_bar)
        // Without an authenticated user the method returns here, before the arguments are read,
        // the view model is created or the adapter is attached, so the list stays empty and the
        // callback subject never emits.
        try {
            user = AuthUtils.getAuthUser().user
        } catch (exception: DSAuthenticationException) {
            DSMLog.e(exception.message)
            return
        }
        envelopeId = arguments?.getString("EnvelopeId")
        currentState = arguments?.getSerializable("CurrentState") as? PostSigningActivity.CurrentState
        // getBoolean returns false for a missing key, but a null arguments bundle leaves the flag
        // null.
        isOfflineSigning = arguments?.getBoolean("IsOfflineSigning")
        envelopeViewModel = ViewModelProviders.of(this, ViewModelFactory()).get(EnvelopeViewModel::class.java)
        // The relay is subscribed on every onViewCreated, because onDestroyView clears the
        // previous subscription.
        addSignerClickObserver()
        when (envelopeId) {
            null -> {
                DSMLog.e(TAG, "Envelope ID null")
                // Once the subject is terminated, no later click can reach the parent.
                signerCallbackSubject.onError(DSSigningException("Envelope ID is null"))
            }
            else -> {
                initLiveDataObservers()
                // The second argument is true only for online signing; a null flag passes false.
                envelopeViewModel.getEnvelope(envelopeId!!, isOfflineSigning == false)
            }
        }
        // The list stays empty until SUCCESS calls setData and notifyDataSetChanged on this
        // adapter.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = signerListAdapter
    }

    /**
     * Toggles progress bar's visibility based on input flag
     * @param isBusy Flag indicating whether progress bar should be displayed or not.
     */
    private fun toggleProgressBar(isBusy: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        when (isBusy) {
            true -> progressBar.visibility = View.VISIBLE
            else -> progressBar.visibility = View.GONE
        }
    }

    /**
     * Subscribes an observer to perform SignerListAdapter Signer click event.
     */
    private fun addSignerClickObserver() {
        // Clicks are delivered on the main thread, so the relayed onNext reaches the parent's
        // subscriber there unless that subscriber moves it elsewhere.
        signerListAdapter.clickEvent
                .subscribeOn(Schedulers.trampoline())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe (object: Observer<DSRecipient> {
                    override fun onSubscribe(d: Disposable) {
                        // Registering the disposable lets onDestroyView end this subscription
                        // through clearAllDisposables.
                        addDisposableToCompositeDisposable(d)
                    }

                    override fun onNext(signer: DSRecipient) {
                        // The callback subject is typed to DSEnvelopeRecipient, so clicks on any
                        // other DSRecipient are dropped.
                        if (signer is DSEnvelopeRecipient) {
                            signerCallbackSubject.onNext(signer)
                        }
                    }

                    override fun onError(e: Throwable) {}

                    override fun onComplete() {}

                })
    }

    /**
     * Returns PublishSubject instance, used for parent caller to register onClick events
     * @return PublishSubject<DSEnvelopeRecipient>
     */
    val callbackEvent: PublishSubject<DSEnvelopeRecipient> get() {
        // The same subject instance is returned, so the parent sees both the relayed clicks and
        // the onError endings raised in this fragment.
        return signerCallbackSubject
    }

    /**
     * Initializes LiveData Observers as required
     */
    private fun initLiveDataObservers() {
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed, and the next
        // view registers a fresh observer.
        envelopeViewModel.getEnvelopeLiveDataWrapper.observe(viewLifecycleOwner, { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> toggleProgressBar(true)

                ResourceStatus.SUCCESS -> {
                    toggleProgressBar(false)
                    val envelope: DSEnvelope? = resource.data
                    // A SUCCESS without data only hides the progress bar.
                    envelope?.let {
                        if (isOfflineSigning == false) {
                            // Online: every recipient that EnvelopeUtils returns as eligible for
                            // this user is listed as enabled.
                            val signers: List<DSEnvelopeRecipient> = EnvelopeUtils.getEligibleRecipientsForOnlineSigning(user, it.recipients, null)
                            signers.forEach { signer ->
                                signersMap[signer] = true
                            }
                            signerListAdapter.setData(signersMap)
                            signerListAdapter.notifyDataSetChanged()
                        } else {
                            val signers = it.recipients
                            // A null recipient list leaves the map and the adapter unchanged.
                            signers?.let { signersList ->
                                val currentRoutingOrder = EnvelopeUtils.getCurrentRoutingOrder(signersList)
                                // A missing flag counts as no server-assigned id, which removes
                                // the text-tab condition.
                                val hasServerAssignedId: Boolean = it.hasServerAssignedId ?: false
                                // Offline: only recipients for which the user is an active signer
                                // are listed. Example: with current routing order 2 and no
                                // server-assigned id, a signer with order 2 and status SENT is
                                // enabled, while the same signer with order 1, or with any status
                                // other than SENT, is listed but disabled.
                                signersList.filter { r -> RecipientUtils.isUserActiveSigner(r, user) }.forEach { signer ->
                                    var isEnabled = false
                                    // A signer with no routing order keeps isEnabled false.
                                    signer.routingOrder?.let { routingOrder ->
                                        isEnabled = routingOrder == currentRoutingOrder
                                                && signer.status == RecipientStatus.SENT
                                                && (!hasServerAssignedId || !RecipientUtils.areRequiredAndReadOnlyEmptyTextTabsAvailable(signer))
                                    }
                                    signersMap[signer] = isEnabled
                                }
                                signerListAdapter.setData(signersMap)
                                signerListAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }

                ResourceStatus.ERROR -> {
                    toggleProgressBar(false)
                    // A null exception returns here with only the progress bar hidden. Otherwise
                    // the subject is ended with a fixed message rather than with the logged
                    // exception.
                    val signingException = resource.exception as DSSigningException? ?: return@observe
                    DSMLog.e(TAG, "Error loading envelope", signingException)
                    signerCallbackSubject.onError(DSSigningException("Fetched envelope is not found in DB"))
                }

                else -> {}
            }
        })
    }

    override fun onDestroyView() {
        // Clearing here matches the re-subscription done in each onViewCreated, so at most one
        // click relay is live per view.
        clearAllDisposables()
        super.onDestroyView()
    }

    /**
     * These three members delegate IDisposableHandler to compositeDisposableHandler.
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    override fun clearAllDisposables() {
        compositeDisposableHandler.clearAllDisposables()
    }

    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return compositeDisposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }
}
