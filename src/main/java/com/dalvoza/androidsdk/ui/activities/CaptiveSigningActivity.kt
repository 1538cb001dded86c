/*
 * Runs captive signing for the recipient whose client user id matches, on top of the online
 * signing screen. getIntent packs the envelope, client user, recipient and URL values into extras
 * and also sets a shared preference that turns off native components in online signing.
 * startSigning checks the envelope in order: the caller must be the first signer, and the first
 * matching recipient must be a signer or in-person signer with a created, sent or delivered status
 * and no signing block. The first failed check goes to handleError, which caches error telemetry,
 * notifies the listener and closes the screen. If every check passes, onStart fires and the view
 * model fetches the signing URL.
 */
package com.dalvoza.androidsdk.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.listeners.DSCaptiveSigningListener
import com.dalvoza.androidsdk.util.RecipientStatus

class CaptiveSigningActivity : OnlineSigningActivity() {
    private var envelope: DSEnvelope? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var fileUriCallBack: Uri? = null

    companion object {
        private val TAG: String = CaptiveSigningActivity::class.java.simpleName

        fun getIntent(
            context: Context,
            envelopeId: String?,
            recipientClientUserId: String?,
            recipientId: String? = null,
            signingURL: String? = null
        ): Intent {
            val intent = Intent(context, CaptiveSigningActivity::class.java).apply {
                // A null envelope id becomes an empty string, while the other three values are
                // stored as given, null included.
                putExtra("EnvelopeId", envelopeId ?: "")
                putExtra(
                    "ClientUserId",
                    recipientClientUserId
                )
                putExtra(
                    "RecipientId",
                    recipientId
                )
                putExtra(
                    "SigningURL",
                    signingURL
                )
            }

            // Disable all ds controls
            DSISharedPreferences(context).disableNativeComponentsInOnlineSigning = true

            return intent
        }
    }

    @Throws(DSMException::class)
    override fun getSigningListener(): DSCaptiveSigningListener? {
        return DSMDomain.getInstance().captiveSigningListener
    }

    override fun startSigning(user: DSUser, envelope: DSEnvelope?, isFirstSigner: Boolean) {
        // The envelope is stored before any check, so postSigningFinished can later tell whether
        // one was loaded.
        this.envelope = envelope
        if (!isFirstSigner) {
            val message = "Not a first signer"
            DSMLog.e(TAG, message)
            handleError(message)
            return
        }
        // A null envelope or a null recipient list yields null here, and the empty check treats
        // that the same as finding no match.
        val recipients: List<DSEnvelopeRecipient>? = envelope?.recipients?.filter {
            it.clientUserId == recipientClientUserId
        }
        if (recipients.isNullOrEmpty()) {
            val message = "Envelope has no captive signing recipients"
            DSMLog.e(TAG, message)
            handleError(message)
            return
        }
        // When several recipients share the client user id, only the first one is checked and
        // signed.
        val recipient = recipients.first()
        if ((recipient.type != DSRecipientType.IN_PERSON_SIGNER) && (recipient.type != DSRecipientType.SIGNER)) {
            val message = "Envelope has no captive signing recipients"
            DSMLog.e(TAG, message)
            handleError(message)
            return
        }
        // Only these three statuses let signing go on. Any other status ends it, and that status
        // is named in the error message.
        when (recipient.status) {
            RecipientStatus.DELIVERED, RecipientStatus.SENT, RecipientStatus.CREATED -> {}
            else -> {
                val message = "Cannot Sign envelope with status " + recipient.status
                DSMLog.e(TAG, message)
                handleError(message)
                return
            }
        }
        // Only the first element of the returned pair decides here, and a value of true blocks
        // signing.
        if (RecipientUtils.isSigningBlocked(recipient).first) {
            val message = "Cannot Sign envelope for this recipient"
            DSMLog.e(TAG, message)
            handleError(message)
            return
        }
        // At this point we have a valid envelope, start the signing ceremony
        val listener = onlineSigningListener
        listener?.onStart(envelopeId)
        viewModel.loadingTimeStart = System.currentTimeMillis()
        // Captive signing call landing url
        viewModel.fetchSigningUrl(user, envelopeId, recipient)
    }

    /**
     * Every failed check ends here, in this order: the error is cached as telemetry, the listener
     * receives a DSSigningException carrying the message, and the activity finishes.
     */
    private fun handleError(errorMessage: String?) {
        cacheSigningErrorTelemetryEvent(errorMessage)
        val listener = onlineSigningListener
        listener?.onError(envelopeId, DSSigningException(errorMessage))
        finish()
    }

    override fun postSigningFinished(envelopeId: String) {
        // When an envelope was loaded, this branch only deletes the cached copy. Success
        // telemetry, onSuccess and finish run only on the path where no envelope was stored.
        if (envelope != null) {
            envelopeViewModel.deleteCachedEnvelope(envelope!!)
        } else {
            cacheFinishSigningCeremonyTelemetryEvent(
                envelopeId,
                null
            )
            val listener = onlineSigningListener
            listener?.onSuccess(envelopeId)
            finish()
        }
    }

    /**
     * Saves the file chooser callback and an optional fallback URI. They must be set before the
     * chooser result arrives, or onActivityResult has nothing to deliver it to.
     */
    fun fileCallback(filePathCallback: ValueCallback<Array<Uri>>?, filePath: Uri?) {
        fileCallback = filePathCallback
        fileUriCallBack = filePath
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // On success the URI returned in the intent data wins, and the stored fallback URI is used
        // only when the intent has no data.
        if (resultCode == RESULT_OK) {
            if (intent?.data != null) {
                val data = intent.data as Uri
                fileCallback?.onReceiveValue(arrayOf(data))
            } else if (fileUriCallBack != null) {
                val uri = fileUriCallBack as Uri
                fileCallback?.onReceiveValue(arrayOf(uri))
            }
        } else {
            // Passing null tells the pending chooser that nothing was picked. The base class then
            // handles the result as well, which it does only on this non-OK path.
            fileCallback?.onReceiveValue(null)
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override
    /**
     * Always true here, which marks this online signing screen as the captive variant.
     */
    val isCaptiveSigning: Boolean
        get() = true
}
