/*
 * Shows a sender's name, initials, optional company and private message in a dialog that has its
 * own toolbar. newInstance packs the three values into the fragment arguments, onCreate reads them
 * back and picks a theme, and onCreateView fills the layout. onResume wires the dialog toolbar,
 * branding and back-key handling. The title is pushed to the host activity when it implements
 * IPrivateMessageDialogFragment, or to OnlineSigningActivity from the options menu.
 */
package com.dalvoza.androidsdk.ui.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.dsmodels.DSAppearance
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.activities.OnlineSigningActivity
import com.dalvoza.androidsdk.ui.util.BrandingUtils

/**
 * Fragment for displaying private message.
 */
class PrivateMessageDialogFragment(): DSIDialogFragment() {

    /**
     * Callback to interact with the Fragment.
     */
    interface IPrivateMessageDialogFragment : DSIDialogFragment.IDSIDialogFragment {

    }

    /**
     * Argument keys are prefixed with TAG, so the sender-name key is
     * "PrivateMessageDialogFragment.SenderName".
     */
    companion object {
        /**
         * Tag for Fragment.
         */
        val TAG = "PrivateMessageDialogFragment"

        private val PARAM_SENDER_NAME = TAG + ".SenderName"
        private val PARAM_SENDER_COMPANY = TAG + ".SenderCompany"
        private val PARAM_PRIVATE_MESSAGE = TAG + ".PrivateMessage"

        /**
         * Create new private message dialog fragment.
         *
         * @param senderName sender name
         * @param senderCompany sender company
         * @param privateMessage private message
         * @return new instance of PrivateMessageDialogFragment
         */
        fun newInstance(senderName: String?,
                        senderCompany: String?, privateMessage: String): PrivateMessageDialogFragment {
            // Values go into the arguments Bundle rather than fields, because Android restores
            // arguments when it recreates the fragment.
            val fragment = PrivateMessageDialogFragment()
            val args = Bundle()
            args.putString(PARAM_SENDER_NAME, senderName)
            args.putString(PARAM_SENDER_COMPANY, senderCompany)
            args.putString(PARAM_PRIVATE_MESSAGE, privateMessage)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * These are filled only in onCreate and stay null if the fragment was created without
     * arguments.
     */
    private var senderName: String? = null
    private var senderCompany: String? = null
    private var privateMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        val args = arguments
        if (args != null) {
            senderName = args.getString(PARAM_SENDER_NAME)
            senderCompany = args.getString(PARAM_SENDER_COMPANY)
            privateMessage = args.getString(PARAM_PRIVATE_MESSAGE)
        }

        // setStyle takes effect only before the dialog is created, which is why it runs here in
        // onCreate. The resource flag chooses between the NoActionBar and ActionBar large dialog
        // themes.
        if (resources.getBoolean(R.bool.confirm_signer_draw_fullscreen)) {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_DocuSign_Dialog_Large_NoActionBar)
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_DocuSign_Dialog_Large_ActionBar)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.ds_private_message_fragment, container, false)

        val senderNameTextView = view.findViewById<TextView>(R.id.ds_private_message_sender_name_text_view)
        val senderCompanyTextView = view.findViewById<TextView>(R.id.ds_private_message_sender_company_text_view)
        val privateMessageTextView = view.findViewById<TextView>(R.id.ds_private_message_text_view)
        val initialsTextView = view.findViewById<TextView>(R.id.ds_private_message_initials_text_view)

        // The title is set only when the host activity implements the callback interface;
        // otherwise it is left unchanged.
        if (activity is PrivateMessageDialogFragment.IPrivateMessageDialogFragment) {
            (activity as PrivateMessageDialogFragment.IPrivateMessageDialogFragment).setTitle(getString(R.string.ds_consumer_disclosure_private_message))
        }

        // A null or empty name leaves both the name and initials views as the layout defines them,
        // so initials are never derived from an empty string.
        if (!TextUtils.isEmpty(senderName)) {
            senderNameTextView.text = senderName
            senderName?.let { initialsTextView.text = DSMUtils.getInitialsFromName(it) }
        }

        if (!TextUtils.isEmpty(senderCompany)) {
            senderCompanyTextView.text = senderCompany
            // The company view is shown only when a company is present; otherwise it keeps the
            // visibility set in the layout.
            senderCompanyTextView.visibility = View.VISIBLE
        }

        privateMessageTextView.text = privateMessage

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing the menu removes items added by the activity or other fragments, so this screen
        // shows no menu actions.
        menu.clear()

        // The safe cast makes this block a no-op for any other host activity. The subtitle is
        // cleared so that text from a previous screen does not remain.
        val showFragmentActivity = activity as? OnlineSigningActivity
        showFragmentActivity?.let {
            it.setTitle(it.getString(R.string.ds_consumer_disclosure_private_message))
            it.setSubTitle("")
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is set again on every resume, so it is restored when returning from another
        // screen.
        if (activity is PrivateMessageDialogFragment.IPrivateMessageDialogFragment) {
            val fragment: PrivateMessageDialogFragment.IPrivateMessageDialogFragment = activity as PrivateMessageDialogFragment.IPrivateMessageDialogFragment
            fragment.setTitle(getString(R.string.ds_consumer_disclosure_private_message))
        }

        val activity: FragmentActivity? = activity
        if (activity != null) {
            val dialog: Dialog? = dialog
            // getDialog is null when the fragment is not shown as a dialog, and in that case the
            // toolbar setup is skipped.
            if (dialog != null) {
                // The dialog layout must contain this toolbar and its title view, because both
                // lookups are typed as non-null.
                val toolbar: Toolbar = dialog.findViewById(R.id.ds_dialog_toolbar)
                val title: TextView = toolbar.findViewById(R.id.ds_toolbar_title)
                title.text = getString(R.string.ds_consumer_disclosure_private_message)
                toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
                // Navigation first dismisses the dialog and then forwards a back press to the
                // activity.
                toolbar.setNavigationOnClickListener {
                    dialog.dismiss()
                    activity.onBackPressed()
                }

                val custom: DSAppearance? = DSMDomain.getInstance().appearance
                BrandingUtils.applyDialogCustomAppearance(custom,
                        dialog.window, toolbar, dialog.findViewById(R.id.ds_toolbar_logo), title)

                // Returning true for both the down and up BACK events stops the dialog's default
                // cancel. Only the up event calls onBackPressed, so one key press triggers it
                // once.
                dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            activity.onBackPressed()
                        }
                        return@OnKeyListener true
                    }
                    false
                })
            }
        }
    }
}
