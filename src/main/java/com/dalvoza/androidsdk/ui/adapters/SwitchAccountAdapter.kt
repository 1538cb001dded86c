/*
 * Lists every account of one user as a row with the user's name, the account name and a check mark
 * on the account whose id equals the selected id. Taps go through clickSubject, which is exposed
 * read-only as clickEvent. They are emitted only for accounts other than the selected one.
 */
package com.dalvoza.androidsdk.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvoza.androidsdk.domain.rest.model.Account
import com.dalvoza.androidsdk.domain.rest.model.UserInfo
import com.dalvoza.androidsdk.ui.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class SwitchAccountAdapter(private val userInfo: UserInfo, private val selectedAccountId: String) : RecyclerView.Adapter<SwitchAccountAdapter.DSSwitchAccountViewHolder>() {
    /**
     * All holders share this one subject, so one subscription to clickEvent covers every row.
     */
    internal val clickSubject = PublishSubject.create<Account>()
    val clickEvent: Observable<Account> = clickSubject

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DSSwitchAccountViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return DSSwitchAccountViewHolder(inflater, parent, selectedAccountId, clickSubject)
    }

    override fun onBindViewHolder(holder: DSSwitchAccountViewHolder, position: Int) {
        val account = userInfo.accounts[position]
        // The username is the same on every row, and only the account fields change with position.
        holder.bind(account, userInfo.name, account.account_id == selectedAccountId)
    }

    override fun getItemCount() = userInfo.accounts.size

    /**
     * ViewHolder for the switch account options.
     */
    class DSSwitchAccountViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        private val selectedAccountId: String,
        private val clickSubject: PublishSubject<Account>
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.ds_switch_account_item, parent, false)) {
        /**
         * These views are looked up once, when the holder is created, and are reused on each bind.
         */
        internal var usernameTextView: TextView? = itemView?.findViewById<TextView>(R.id.ds_switch_account_item_name_text_view)
        internal var accountNameTextView: TextView? = itemView?.findViewById<TextView>(R.id.ds_switch_account_item_account_name_text_view)
        internal var selectedImageView: ImageView? = itemView?.findViewById<ImageView>(R.id.ds_switch_account_selected_image_view)
        internal var itemRow: LinearLayout? = itemView?.findViewById<LinearLayout>(R.id.ds_switch_account_item_row)

        fun bind(account: Account, username: String, isSelected: Boolean) {
            usernameTextView?.text = username
            accountNameTextView?.text = account.account_name
            // GONE rather than INVISIBLE, so unselected rows leave no space for the check mark.
            selectedImageView?.visibility = if (isSelected) View.VISIBLE else View.GONE

            itemRow?.setOnClickListener {
                if (!selectedAccountId.contentEquals(account.account_id)) {
                    // emit the click event only if the selected account is another
                    clickSubject.onNext(account)
                }
            }
        }
    }
}
