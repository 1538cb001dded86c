/*
 * Shows the signed-in user's accounts in a list and, once the user confirms a pick, asks the view
 * model to clear cached data, reporting the outcome to the domain's authentication listener before
 * closing. onCreate does all the wiring: it builds the view model, brands the toolbar, exits
 * cancelled when no user info exists, and otherwise subscribes to the adapter's click stream and
 * the view model's live data. A click stores the account on the view model and opens a
 * confirmation dialog. The dialog's positive callback starts the work, while negative or back
 * cancels. The click subscription is held by a composite handler and cleared in onDestroy.
 */
package com.dalvoza.androidsdk.ui.activities

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.rest.model.Account
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.dsmodels.DSAppearance
import com.dalvoza.androidsdk.exceptions.DSAuthenticationException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.adapters.SwitchAccountAdapter
import com.dalvoza.androidsdk.ui.fragments.GenericConfirmationDialogFragment
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.util.BrandingUtils
import com.dalvoza.androidsdk.ui.viewmodels.SwitchAccountActivityViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Activity which allows user to switch account.
 */
internal class SwitchAccountActivity : DSIActivity(), IDisposableHandler,
    GenericConfirmationDialogFragment.IGenericConfirmationDialogInterface {

    /**
     * Assigned in onCreate before the early-exit check, so the dialog callbacks and the click
     * observer can always reach it.
     */
    private lateinit var viewModel: SwitchAccountActivityViewModel

    private var accountRecyclerView: RecyclerView? = null
    private var accountAdapter: SwitchAccountAdapter? = null

    private var authenticationListener: DSAuthenticationListener? = null

    /**
     * Every IDisposableHandler method of this activity forwards to this instance.
     */
    private val disposableHandler: IDisposableHandler = CompositeDisposableHandler()

    companion object {
        private val TAG = SwitchAccountActivity::class.java.simpleName

        private const val DIALOG_DELETE_DATA_TAG = "SwitchAccountDeleteDataTag"
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.ds_switch_account_activity)

        this.viewModel =
            ViewModelProviders.of(this, ViewModelFactory()).get(
                SwitchAccountActivityViewModel::class.java
            )

        val toolbar: Toolbar = this.findViewById(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        val titleView: TextView = this.findViewById(R.id.toolbar_title)
        titleView.text = this.resources.getString(R.string.ds_switch_account)

        val dsAppearance: DSAppearance? = (DSMDomain.getInstance()).appearance
        BrandingUtils.applyCustomAppearance(
            dsAppearance, this.window, toolbar,
            this.findViewById(R.id.toolbar_logo), titleView,
            this.findViewById(R.id.toolbar_sub_title)
        )

        this.accountRecyclerView = this.findViewById(R.id.ds_switch_account_recycler_view)

        this.authenticationListener = (DSMDomain.getInstance()).authenticationListener
        val loggedInUser = AuthUtils.getUserInfo(this)

        // Set first so that paths which call finish() without resetting the result report OK; the
        // cancel paths overwrite it with RESULT_CANCELED.
        this.setResult(Activity.RESULT_OK)

        // Without user info, the return skips building the adapter, the click subscription and the
        // live data observer entirely.
        if (loggedInUser == null) {
            DSMLog.e(SwitchAccountActivity.TAG, "Error getting logged in user's information")
            this.setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        // The current account id goes to the adapter together with the user info.
        val userAccountId = (AuthUtils.getAuthUser()).user.accountId
        this.accountAdapter = SwitchAccountAdapter(loggedInUser, userAccountId)
        this.accountRecyclerView?.layoutManager = LinearLayoutManager(this)
        this.accountRecyclerView?.adapter = this.accountAdapter

        // onSubscribe hands the Disposable to the composite handler so onDestroy can release it;
        // because errors and completion are ignored, a failed stream just stops delivering clicks.
        this.accountAdapter?.clickEvent?.subscribe(object :
            Observer<Account> {
            override fun onSubscribe(d: Disposable) {
                addDisposableToCompositeDisposable(d)
            }

            override fun onNext(accountValue: Account) {
                // Stored on the view model before the dialog opens, so the positive callback can
                // act on the chosen account, and the value survives configuration changes.
                this@SwitchAccountActivity.viewModel.newAccount = accountValue
                displayConfirmDialog()
            }

            override fun onError(e: Throwable) {
                // ignored.
            }

            override fun onComplete() {
                // ignored.
            }
        })

        // Observing with this activity as lifecycle owner means updates arrive only while it is
        // active and stop when it is destroyed.
        viewModel.switchAccountLiveDataWrapper.observe(this) {
            when (it.status) {
                // The progress bar is hidden and the activity finishes whether or not data is
                // present; a null payload is only logged, and the listener is not told.
                ResourceStatus.SUCCESS -> {
                    toggleProgressBar(false)
                    if (it.data != null) {
                        this.authenticationListener?.onSuccess(it.data)
                    } else {
                        DSMLog.e(SwitchAccountActivity.TAG, "LiveData status success, but error loading data")
                    }
                    finish()
                }
                ResourceStatus.LOADING -> {
                    toggleProgressBar(true)
                }
                // The listener always receives some exception: the attached one if present,
                // otherwise a generic DSAuthenticationException.
                ResourceStatus.ERROR -> {
                    toggleProgressBar(false)
                    if (it.exception != null) {
                        this.authenticationListener?.onError(it.exception)
                    } else {
                        this.authenticationListener?.onError(DSAuthenticationException("Error loading exception from LiveData"))
                    }
                    finish()
                }
                else -> {
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Turns on the up arrow each time the options menu is created.
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up navigation is routed through onBackPressed, so it also ends with RESULT_CANCELED.
            android.R.id.home -> {
                this.onBackPressed() // Follow normal android functionality
                return true
            }
            else -> {
                DSMLog.d(SwitchAccountActivity.TAG, "Invalid menuItem Id. Should never get here.")
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Replaces the default back handling so that the cancelled result is always set before
     * finishing; the dialog's negative and back callbacks reuse this path.
     */
    override fun onBackPressed() {
        this.setResult(Activity.RESULT_CANCELED)
        this.finish()
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy releases the click subscription so the adapter's stream
        // no longer calls into a destroyed activity.
        this.clearAllDisposables()
        super.onDestroy()
    }

    private fun toggleProgressBar(enabled: Boolean) {
        // The view is looked up on every toggle; GONE instead of INVISIBLE means the hidden bar
        // takes no layout space.
        val progressBar: ProgressBar = this.findViewById(R.id.ds_switch_account_progress_bar)
        progressBar.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun displayConfirmDialog() {
        val data = Bundle()
        // The tag is passed back to every callback below, but none of them reads it.
        data.putString(GenericConfirmationDialogFragment.PARAM_SPECIFIC_TAG, DIALOG_DELETE_DATA_TAG)
        data.putString(
            GenericConfirmationDialogFragment.PARAM_TITLE,
            this.getString(R.string.ds_switching_to_different_account)
        )
        data.putString(
            GenericConfirmationDialogFragment.PARAM_MESSAGE,
            this.getString(R.string.ds_switching_to_different_account_message)
        )
        data.putString(
            GenericConfirmationDialogFragment.PARAM_POSITIVE_CTA,
            this.getString(R.string.ds_switch_account)
        )
        data.putString(
            GenericConfirmationDialogFragment.PARAM_NEGATIVE_CTA,
            this.getString(android.R.string.cancel)
        )

        val dialog = GenericConfirmationDialogFragment.newInstance(data)
        // Confirmation results return through the generic confirmation interface this activity
        // implements.
        dialog.show(supportFragmentManager)
    }

    override fun genericConfirmationPositiveAction(dialogTag: String?) {
        // This only starts the work; LOADING, SUCCESS and ERROR reach the live data observer set
        // up in onCreate.
        this.viewModel.clearCachedData(this)
    }

    override fun genericConfirmationNegativeAction(dialogTag: String?) {
        this.onBackPressed()
    }

    /**
     * Left empty; the dialog bundle sets no neutral button text.
     */
    override fun genericConfirmationNeutralAction(dialogTag: String?) {
    }

    override fun genericConfirmationBackPressed(dialogTag: String?) {
        this.onBackPressed()
    }

    /**
     * Add a [Disposable] to the [CompositeDisposable] for later disposal.
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        // All three disposable methods delegate to the composite handler field without any extra
        // logic.
        this.disposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    /**
     * Remove a single Disposable from the CompositeDisposable.
     */
    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return this.disposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }

    /**
     * Clear all disposables from [CompositeDisposable].
     */
    override fun clearAllDisposables() {
        this.disposableHandler.clearAllDisposables()
    }
}
