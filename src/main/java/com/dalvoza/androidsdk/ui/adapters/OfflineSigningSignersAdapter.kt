/*
 * Lists offline-signing signers using a map from each recipient to whether it is selected. The
 * map's keys, in insertion order, become the recipient list the base adapter draws from. Each
 * row's holder reads the recipient's map value to choose a blue or gray routing badge and accent
 * or dark gray text. A tapped row reaches the shared click subject only when that value is true.
 */
package com.dalvoza.androidsdk.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.ui.R
import io.reactivex.subjects.PublishSubject

internal class OfflineSigningSignersAdapter(private var recipientMap: LinkedHashMap<DSRecipient, Boolean>) :
    TemplateRecipientListAdapter(recipientMap.map { it.key }) {

    // Every row gets the offline-signing holder, wired to the adapter's clickEvent subject.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DSTemplateRecipientListViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return DSOfflineSigningSignersListViewHolder(inflater, parent, clickEvent)
    }

    // Replaces the map and the derived key list together, so holders look up values for the same
    // recipients the list shows.
    fun setData(signersMap: LinkedHashMap<DSRecipient, Boolean>) {
        recipientMap = signersMap
        recipientList = recipientMap.map { it.key }
    }

    /**
     * List view holder used for offline signing signers list.
     * It shows recipient routing order, name and email and is selectable.
     */
    inner class DSOfflineSigningSignersListViewHolder(
        inflater: LayoutInflater,
        private val parent: ViewGroup,
        clickSubject: PublishSubject<DSRecipient>
    ) : DSTemplateRecipientListViewHolder(inflater, parent, clickSubject) {

        override fun bind(recipient: DSRecipient) {
            // getValue throws if the recipient is not a key, so the bound recipient must come from
            // the current map.
            val isSelected = recipientMap.getValue(recipient)
            routingOrderTextView?.background = parent.context.resources.getDrawable(if (isSelected) R.drawable.bg_blue_circle else R.drawable.bg_gray_circle)
            val textColor =
                parent.context.resources.getColor(if (isSelected) R.color.colorDocuSignAccent else R.color.colorMoreDarkerGrey)
            recipientNameTextView?.setTextColor(textColor)
            recipientEmailTextView?.setTextColor(textColor)
            recipientSignerTypeTextView?.setTextColor(textColor)

            routingOrderTextView?.text = recipient.routingOrder?.toString()
            // For in-person signers the host goes in the email line: a host name "H" gives the
            // hosted-by label, a space, then "H", and an empty host gives the label alone.
            if (recipient.type == DSRecipientType.IN_PERSON_SIGNER) {
                recipientNameTextView?.text =
                    if (recipient.signerName.isNullOrEmpty()) parent.context.getString(R.string.ds_use_template_name) else recipient.signerName
                recipientEmailTextView?.text = if (recipient.hostName.isNullOrEmpty())
                    parent.context.getString(R.string.ds_use_template_hosted_by)
                else
                    parent.context.getString(R.string.ds_use_template_hosted_by) + " " + recipient.hostName
                recipientSignerTypeTextView?.text = parent.context.getString(R.string.ds_offline_signing_ips)
            } else {
                recipientNameTextView?.text =
                    if (recipient.signerName.isNullOrEmpty()) parent.context.getString(R.string.ds_use_template_name) else recipient.signerName
                recipientEmailTextView?.text =
                    if (recipient.email.isNullOrEmpty()) parent.context.getString(R.string.ds_use_template_email) else recipient.email
                recipientSignerTypeTextView?.text = parent.context.getString(R.string.ds_offline_signing_rs)
            }

            // isSelected is captured when the row is bound, so taps are checked against the value
            // from the last bind.
            recipientItemLayout?.setOnClickListener {
                if (isSelected) {
                    // emit click only if the selected is true
                    clickEvent.onNext(recipient)
                }
            }
        }
    }
}
