/*
 * Shows a list of DSRecipient rows in a RecyclerView and passes row taps to a single
 * PublishSubject. Each row shows the routing order, a name, a role and either an email or a
 * hosted-by line. The adapter creates the subject once and gives it to every view holder it
 * inflates. Each bind sets the row's click listener to emit that row's recipient, and clickEvent
 * exposes the same subject to subscribers.
 */
package com.dalvoza.androidsdk.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalvoza.androidsdk.dsmodels.DSRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.ui.R

import io.reactivex.subjects.PublishSubject

/**
 * Adapter to display recipient details
 */
open class TemplateRecipientListAdapter(protected var recipientList: List<DSRecipient>) :
    RecyclerView.Adapter<TemplateRecipientListAdapter.DSTemplateRecipientListViewHolder>() {

    /**
     * Holds only the most recently created holder, since each onCreateViewHolder call overwrites
     * it; reading it before the first call throws UninitializedPropertyAccessException.
     */
    internal lateinit var templateRecipientListViewHolder: DSTemplateRecipientListViewHolder
    /**
     * One subject is shared by the adapter and every holder, so clickEvent subscribers receive
     * taps from any row.
     */
    internal val clickSubject: PublishSubject<DSRecipient> = PublishSubject.create<DSRecipient>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DSTemplateRecipientListViewHolder {
        templateRecipientListViewHolder =
            DSTemplateRecipientListViewHolder(LayoutInflater.from(parent.context), parent, clickSubject)
        return templateRecipientListViewHolder
    }

    override fun getItemCount(): Int {
        return recipientList.size
    }

    override fun onBindViewHolder(holder: DSTemplateRecipientListViewHolder, position: Int) {
        // The position indexes recipientList directly, so it must fall within 0 until
        // getItemCount().
        holder.bind(recipientList[position])
    }

    val clickEvent: PublishSubject<DSRecipient> get() {
        return clickSubject
    }

    open class DSTemplateRecipientListViewHolder(
        inflater: LayoutInflater,
        private val parent: ViewGroup,
        private val clickSubject: PublishSubject<DSRecipient>
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.ds_use_template_recipient_item, parent, false)) {
        /**
         * These views are looked up once in init; any whose id is missing from the layout stays
         * null, and the safe calls in bind then skip it.
         */
        internal var recipientItemLayout: LinearLayout? = null
        internal var routingOrderTextView: TextView? = null
        internal var recipientNameTextView: TextView? = null
        internal var recipientEmailTextView: TextView? = null
        internal var recipientSignerTypeTextView: TextView? = null


        init {
            recipientItemLayout = itemView?.findViewById(R.id.ds_template_recipient_item_layout)
            routingOrderTextView = itemView?.findViewById(R.id.ds_template_recipient_routing_order_text_view)
            recipientNameTextView = itemView?.findViewById(R.id.ds_template_recipient_name_text_view)
            recipientEmailTextView = itemView?.findViewById(R.id.ds_template_recipient_email_text_view)
            recipientSignerTypeTextView = itemView?.findViewById(R.id.ds_template_recipient_signer_type_text_view)
        }

        open fun bind(recipient: DSRecipient) {
            // A null routingOrder sets null text, which clears any value left from a recipient
            // previously bound to this recycled row.
            routingOrderTextView?.text = (recipient.routingOrder)?.toString()

            // Signers and carbon-copy recipients get an email line; every other type gets a
            // hosted-by line built from hostName instead.
            when (recipient.type) {
                DSRecipientType.SIGNER, DSRecipientType.CARBON_COPY -> {
                    // The default name string is used when signerName is null or empty.
                    recipientNameTextView?.text = if (recipient.signerName?.isNotEmpty() == true)
                        recipient.signerName
                    else
                        parent.context.getString(R.string.ds_use_template_name)

                    // Only a null roleName uses the fallback; an empty roleName is shown as blank.
                    recipientSignerTypeTextView?.text = recipient.roleName
                        ?: parent.context.getString(R.string.ds_use_template_rs)

                    recipientEmailTextView?.text = if (recipient.email.isNullOrEmpty())
                        parent.context.getString(R.string.ds_use_template_email)
                    else
                        recipient.email
                }

                else -> {
                    recipientNameTextView?.text = if (recipient.signerName?.isNotEmpty() == true)
                        recipient.signerName
                    else
                        parent.context.getString(R.string.ds_use_template_name)

                    recipientSignerTypeTextView?.text = recipient.roleName
                        ?: parent.context.getString(R.string.ds_use_template_ips)

                    // A non-empty hostName is passed as the format argument of the hosted-by-name
                    // string; a null or empty one uses the plain hosted-by string.
                    recipientEmailTextView?.text = if (recipient.hostName?.isNotEmpty() == true)
                        parent.context.getString(R.string.ds_use_template_hosted_by_name, recipient.hostName)
                    else
                        parent.context.getString(R.string.ds_use_template_hosted_by)
                }
            }

            // The listener is replaced on every bind, so a recycled row emits the recipient it
            // currently shows.
            recipientItemLayout?.setOnClickListener {
                clickSubject.onNext(recipient)
            }
        }

    }

}
