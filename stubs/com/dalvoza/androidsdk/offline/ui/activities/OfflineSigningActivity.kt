// Stand-in for the optional offline signing component (not the real one): the signing screen that
// OfflineSigningDelegate (signOffline, signOfflineWithPhoto) and PostSigningActivity start by class name, with the
// extras "EnvelopeId" and, from PostSigningActivity, "RecipientId". Instead of showing the documents it signs at
// once for the envelope's current signer (the given one, else the first the logged-in user signs for): a drawn
// signature on the signer's signature and initials tabs, the photo first when signing with photo, the signer
// marked signed offline; it writes them through EnvelopeRepository and hands the envelope back the SDK's way:
// the offline connector's events, then PostSigningActivity, which queues the envelope for sync and tells the
// signing listener once every signer here is done.
package com.dalvoza.androidsdk.offline.ui.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.connector.DSMSDKConnector
import com.dalvoza.androidsdk.connector.data.SigningInfo
import com.dalvoza.androidsdk.connector.offline.DSMOfflineEvent
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.domain.util.BitmapUtils
import com.dalvoza.androidsdk.domain.util.RecipientSection
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.listeners.DSCapturePhotoListener
import com.dalvoza.androidsdk.ui.activities.PostSigningActivity
import com.dalvoza.androidsdk.util.RecipientStatus
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OfflineSigningActivity : FragmentActivity() {

    private val connector get() = DSMSDKConnector.offlineSigningConnector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val envelopeId = intent.getStringExtra("EnvelopeId") ?: return finish()
        EnvelopeRepository().getCachedEnvelopeSingle(envelopeId, false, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ startSigning(it) }, { fail(it.message) })
    }

    private fun startSigning(envelope: DSEnvelope) {
        val user = DocuSign.getInstance().authenticationDelegate.getLoggedInUser(this)
        val recipientId = intent.getStringExtra("RecipientId")
        val signer = RecipientUtils.getSortedRecipientsForUser(user, envelope.recipients, null)[RecipientSection.CURRENT]
            ?.firstOrNull { recipientId == null || it.recipientId == recipientId } as DSEnvelopeRecipient?
            ?: return fail("No signer of envelope ${envelope.envelopeId} signs on this device now")
        connector?.onEvent(DSMOfflineEvent.OnStartSigning(SigningInfo(envelope.envelopeId, signer.type.name)))
        val photoListener = DSMDomain.getInstance().offlineSigningWithPhotoListener
            ?: return sign(envelope, signer, null)
        connector?.onEvent(DSMOfflineEvent.OnSignWithPhotoLaunched)
        photoListener.onCapturePhotoStart(object : DSCapturePhotoListener {
            override fun onCapturePhotoSuccess(photoUri: Uri) {
                val photo = contentResolver.openInputStream(photoUri)?.use { BitmapFactory.decodeStream(it) }
                    ?: return onCapturePhotoError("Unable to read the photo $photoUri")
                DSISharedPreferences(this@OfflineSigningActivity).putBoolean(DSISharedPreferences.PHOTO_CAPTURED, true)
                connector?.onEvent(DSMOfflineEvent.OnPhotoCaptured)
                sign(envelope, signer, photo)
            }

            override fun onCapturePhotoError(error: String) {
                connector?.onEvent(DSMOfflineEvent.OnPhotoCaptureError(error))
                fail(error)
            }

            override fun onCapturePhotoCancel() {
                photoListener.onCancel(envelope.envelopeId)
                finish()
            }
        })
    }

    private fun sign(envelope: DSEnvelope, signer: DSEnvelopeRecipient, photo: Bitmap?) {
        val image = BitmapUtils.bitmapToBytes(drawSignature(signer.signerName.orEmpty()))
            ?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: return fail("Unable to draw the signature")
        val signedTabs = signer.tabs.orEmpty().filter { it.type == DSTabType.SIGNATURE || it.type == DSTabType.INITIALS }
        signedTabs.forEach { it.value = image }
        RecipientUtils.updateSignerForOfflineSigning(signer, RecipientStatus.COMPLETED, null, photo)
        val repository = EnvelopeRepository()
        Single.fromCallable {
            signedTabs.forEach {
                repository.updateEnvelopeRecipientTabsSingle(it, it.tabId, envelope.envelopeId, signer.recipientId).blockingGet()
            }
            repository.updateEnvelopeRecipientSingle(signer, envelope.envelopeId).blockingGet()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ finishSigning(envelope, signer) }, { fail(it.message) })
    }

    private fun finishSigning(envelope: DSEnvelope, signer: DSEnvelopeRecipient) {
        connector?.onEvent(DSMOfflineEvent.OnFinishSigning(SigningInfo(envelope.envelopeId, signer.type.name)))
        val user = DocuSign.getInstance().authenticationDelegate.getLoggedInUser(this)
        val othersHere = RecipientUtils.getSortedRecipientsForUser(user, envelope.recipients, signer.recipientId)[RecipientSection.CURRENT]
        val state = if (othersHere.isNullOrEmpty()) {
            connector?.onEvent(DSMOfflineEvent.OnAllSignersFinishedSigning(envelope.envelopeId))
            PostSigningActivity.CurrentState.ALL_SIGNERS_FINISHED
        } else {
            PostSigningActivity.CurrentState.IPS_FINISHED
        }
        startActivity(PostSigningActivity.getIntent(this, envelope.envelopeId, signer.recipientId, true, state))
        finish()
    }

    private fun fail(message: String?) {
        DSMDomain.getInstance().offlineSigningListener?.onError(DSSigningException(message))
        DSMDomain.getInstance().offlineSigningWithPhotoListener?.onError(DSSigningException(message))
        finish()
    }

    private fun drawSignature(name: String): Bitmap = Bitmap.createBitmap(300, 80, Bitmap.Config.ARGB_8888).also {
        Canvas(it).drawText(name, 10f, 50f, Paint().apply { textSize = 32f })
    }
}
