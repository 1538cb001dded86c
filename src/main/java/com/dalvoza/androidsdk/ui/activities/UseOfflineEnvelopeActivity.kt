/*
 * Loads an envelope for offline signing and, once the user presses send, caches it and routes it
 * to offline signing or to an envelope update. onCreate reads the envelope and template ids from
 * the intent, creates envelopeViewModel, registers the cache observer and only then calls
 * setEnvelope, so the observer exists before any caching can start. onSendButtonClick goes through
 * cacheEnvelope, which copies the edited subject, message and recipients onto the inherited
 * viewModel's envelope and asks envelopeViewModel to cache it. The observer reacts to the result:
 * on success it opens signing or updates the envelope, and on error it notifies the listeners. In
 * both cases it caches an envelope-creation telemetry event.
 */
package com.dalvoza.androidsdk.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.telemetry.models.Status
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.models.TelemetryRecipient
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.domain.util.RecipientSection
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSDocumentInsertAtPosition
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import com.dalvoza.androidsdk.ui.viewmodels.EnvelopeViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory
import java.net.URI
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * The activity used to view an [DSEnvelope] of the provided envelopeId for offline signing.
 *
 */
class UseOfflineEnvelopeActivity : UseEnvelopeActivity() {

    /**
     * Assigned only in the else branch of onCreate, so it stays uninitialized when the activity
     * finishes early because an id is missing.
     */
    private lateinit var envelopeViewModel: EnvelopeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The envelope id is checked before the template id, so when both are missing only the
        // envelope-id error is reported; each missing case finishes the activity without loading
        // anything.
        when {
            intent == null || !intent.hasExtra(PARAM_ENVELOPE_ID) -> {
                DSMLog.e(TAG, "No envelope Id on the intent")
                offlineUseTemplateListener?.onError(DSTemplateException("No envelope Id on the intent"))
                finish()
            }
            !intent.hasExtra(PARAM_TEMPLATE_ID) -> {
                DSMLog.e(TAG, "No template Id on the intent")
                offlineUseTemplateListener?.onError(DSTemplateException("No template Id on the intent"))
                finish()
            }
            else -> {
                envelopeId = intent.getStringExtra(PARAM_ENVELOPE_ID)
                templateId = intent.getStringExtra(PARAM_TEMPLATE_ID)
                envelopeViewModel = ViewModelProviders.of(this, ViewModelFactory())[EnvelopeViewModel::class.java]
                // Registered before setEnvelope so that a cache result cannot be emitted without
                // an observer.
                initLiveDataObservers()
                setEnvelope()
            }
        }
    }

    override fun setEnvelope() {
        // `isEmpty() != false` is true when the recipient list is null or empty, so the envelope
        // is fetched only if recipients are not already loaded.
        if (viewModel.envelopeRecipients?.isEmpty() != false) {
            addLiveDataObserver()
            envelopeId?.let { viewModel.getEnvelope(it, true) }
        }
    }

    /**
     * Initialize the [LiveData] observers
     */
    private fun initLiveDataObservers() {
        // Envelope cached
        envelopeViewModel.cacheEnvelopeLiveDataWrapper.observe(this, {
            when(it.status) {
                ResourceStatus.SUCCESS -> {
                    progressBar.visibility = View.GONE
                    // Cache success carries the envelope id as data; a null value becomes an empty
                    // string, which is still passed on to signing or update.
                    val envelopeId: String = it.data as String? ?: ""
                    // Only the CURRENT section is used; if the map has no entry for it, an empty
                    // list is used, which leads to the update path below.
                    val signingRecipients = RecipientUtils.getSortedRecipientsForUser(
                            AuthUtils.getAuthUser().user,
                            viewModel.envelopeRecipients,
                            null,
                            true)[RecipientSection.CURRENT] as ArrayList<DSEnvelopeRecipient>? ?: ArrayList()
                    DSMLog.d(TAG, "Envelope created for offline signing with id: $envelopeId")
                    // Defaults to false when the intent or the extra is missing; the flag comes
                    // from getIntent and records whether a PDF URI was supplied.
                    val insertedPDF = intent?.getBooleanExtra(PARAM_INSERTED_PDF, false) ?: false
                    val extraInfo = intent?.getStringExtra(PARAM_INSERTED_PDF_LOCATION)
                    val attributeMap = HashMap<String, String>()
                    attributeMap["success"] = Status.YES.state
                    attributeMap["envelopeID"] = envelopeId
                    attributeMap["created_from_template"] = Status.YES.state
                    attributeMap["insertedPDFToTemplate"] = if (insertedPDF) Status.YES.state else Status.NO.state
                    // The location is added only when getIntent received an insert position, so
                    // the key is absent otherwise.
                    extraInfo?.let { location -> attributeMap["insertedPDFLocation"] = location }

                    val recipients = arrayListOf<TelemetryRecipient>()
                    // One telemetry entry per envelope recipient, with the id converted to text; a
                    // null recipient list leaves this empty and serializes as an empty JSON array.
                    viewModel.envelopeRecipients?.forEach { recipient ->
                        recipients.add(TelemetryRecipient(recipient.recipientId.toString(),
                                recipient.type,
                                recipient.routingOrder,
                                recipient.roleName))
                    }

                    // With current signers begin the offline signing session, otherwise update the envelope.
                    if (signingRecipients.isNotEmpty()) {
                        openOfflineSigning(envelopeId)
                    } else {
                        updateEnvelope(envelopeId)
                    }
                    // Uses the literal "Yes"/"No" rather than Status states, matching the branch
                    // chosen just above.
                    attributeMap["envelope_sign"] = if (signingRecipients.isNotEmpty()) "Yes" else "No"

                    val recipientRoutingJson = DSMUtils.getGson().toJson(recipients)
                    attributeMap["recipients_routing_order"] = recipientRoutingJson

                    attributeMap["display_template_recip_screen_setting"] = if (DSISharedPreferences(this@UseOfflineEnvelopeActivity).displayTemplateRecipientsScreen) "Yes" else "No"

                    DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(TelemetryEventCategory.ENVELOPE_CREATION.category, TelemetryEventCategory.ENVELOPE_CREATION.event, attributeMap)
                }
                // Unlike the success case, the envelopeID attribute here is the activity's own
                // envelopeId field, which is added only when non-null.
                ResourceStatus.ERROR -> {
                    progressBar.visibility = View.GONE
                    val insertedPDF = intent?.getBooleanExtra(PARAM_INSERTED_PDF, false) ?: false
                    val extraInfo = intent?.getStringExtra(PARAM_INSERTED_PDF_LOCATION)
                    val attributeMap = HashMap<String, String>()
                    attributeMap["success"] = Status.NO.state
                    envelopeId?.let { attributeMap["envelopeID"] = it }
                    attributeMap["created_from_template"] = Status.YES.state
                    (it.exception as DSEnvelopeException?)?.message?.let { attributeMap["error_reason"] = it }
                    attributeMap["insertedPDFToTemplate"] = if (insertedPDF) Status.YES.state else Status.NO.state
                    extraInfo?.let { attributeMap.put("insertedPDFLocation", it) }

                    DSMCore.getInstance().telemetryDelegate.cacheTelemetryEvent(TelemetryEventCategory.ENVELOPE_CREATION.category, TelemetryEventCategory.ENVELOPE_CREATION.event, attributeMap)

                    // Both listener types are notified with the same message, which is null when
                    // the result has no exception.
                    offlineUseTemplateListener?.onError(DSTemplateException((it.exception as DSEnvelopeException?)?.message))
                    offlineUseTemplateWithPhotoListener?.onError(DSTemplateException((it.exception as DSEnvelopeException?)?.message))
                }
                // Loading needs no action because cacheEnvelope already shows the progress bar.
                ResourceStatus.LOADING -> {}
            }
        })
    }

    /**
     * The tap telemetry is cached before caching starts, so it is recorded even when recipient
     * verification fails.
     */
    override fun onSendButtonClick(buttonText: String) {
        DSMCore.getInstance().telemetryDelegate.cacheButtonTapEvent(envelopeId, null, UseOfflineEnvelopeActivity::class.java.simpleName, buttonText)
        cacheEnvelope()
    }

    /**
     * Caches the [DSEnvelope] for offline use.
     */
    private fun cacheEnvelope() {
        progressBar.visibility = View.VISIBLE
        // The subject and message are trimmed, so input such as "  Hi " is stored as "Hi"; if the
        // envelope is null, these assignments and the caching below are skipped.
        viewModel.envelope?.emailSubject = subjectEditText.text.toString().trim()
        viewModel.envelope?.emailBlurb = messageEditText.text.toString().trim()
        viewModel.envelope?.recipients = viewModel.envelopeRecipients
        // Verification runs after the edited recipients are copied onto the envelope, so it checks
        // the current edits.
        val isVerified = verifyRecipients(true)
        if (isVerified) {

            cacheTemplateScreenTelemetry(true)

            viewModel.envelope?.let {
                envelopeViewModel.cacheEnvelope(it)
            }

        } else {
            // Hides the progress bar when verification fails, because no cache result will arrive
            // to hide it.
            progressBar.visibility = View.GONE
        }
    }


    /**
     * Gives the domain listener the template id and both callbacks before EnvelopeUtils performs
     * the update, so results can be delivered to them.
     */
    private fun updateEnvelope(envelopeId: String) {
        DSMLog.d(TAG, "Updating the envelope")
        DSMDomain.getInstance().useOfflineEnvelopeListener?.let { listener ->
            listener.handleOfflineListener(
                    templateId = templateId,
                    listener = offlineUseTemplateListener,
                    offlineWithPhotoListener = offlineUseTemplateWithPhotoListener
            )
        }

        EnvelopeUtils.updateEnvelope(this, envelopeId, TAG)
    }

    /**
     * Does nothing when no offline envelope listener is registered with DSMDomain, leaving the
     * activity open.
     */
    private fun openOfflineSigning(envelopeId: String) {
        DSMDomain.getInstance().useOfflineEnvelopeListener?.let { listener ->
            listener.handleSignOffline(this, envelopeId, templateId, offlineUseTemplateListener, offlineUseTemplateWithPhotoListener)
        }
    }

    /**
     * Overrides the base check by calling the two-argument overload with fixed values.
     */
    override fun verifyRecipients(): Boolean {
        return verifyRecipients(true, false)
    }

    companion object {

        /**
         * Builds the intent onCreate expects; only whether a PDF URI was given is stored, not the
         * URI itself.
         */
        fun getIntent(
                context: Context,
                envelopeId: String,
                templateId: String,
                pdfToAddUri: URI?,
                insertPdfAtPosition: DSDocumentInsertAtPosition?
        ): Intent {
            return Intent(context, UseOfflineEnvelopeActivity::class.java).apply {
                putExtra(PARAM_ENVELOPE_ID, envelopeId)
                putExtra(PARAM_TEMPLATE_ID, templateId)
                putExtra(PARAM_INSERTED_PDF, pdfToAddUri != null)
                // Lowercased with Locale.ENGLISH so the telemetry value does not change with the
                // device locale; a null position stores a null extra, which the observer then
                // leaves out.
                putExtra(PARAM_INSERTED_PDF_LOCATION, insertPdfAtPosition?.toString()?.toLowerCase(Locale.ENGLISH))
            }
        }

        /**
         * Tag for the log calls, also passed to EnvelopeUtils.updateEnvelope.
         */
        private const val TAG = "UseOfflineEnvelopeActivity"
    }
}
