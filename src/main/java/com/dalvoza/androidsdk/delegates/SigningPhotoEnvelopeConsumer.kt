/*
 * Forwards each value emitted by an RxJava stream to
 * DSSigningDelegate.signOfflineEnvelopeWithPhoto, passing the photo-signing listener and the
 * captured envelope id and timestamp. It works like the plain offline consumer but calls the photo
 * variant.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.listeners.DSOfflineSigningWithPhotoListener

import io.reactivex.functions.Consumer

/**
 * Consumer that handles the signing of the offline envelopes with
 * photo
 * @property listener - [DSOfflineSigningWithPhotoListener]
 */
internal class SigningPhotoEnvelopeConsumer(
    private val context: Context,
    private val performanceId: Long?,
    private val listener: DSOfflineSigningWithPhotoListener,
    private val delegate: DSSigningDelegate,
    private val envelopeIdWithPhotoCaptured: String,
    private val timestamp: Long
) : Consumer<Any> {
    /**
     * The cast to DSEnvelope throws ClassCastException for any other emitted type; no other check
     * is made before signing starts.
     */
    override fun accept(dsEnvelope: Any) {
        DSSigningDelegate.signOfflineEnvelopeWithPhoto(
            context,
            performanceId,
            listener,
            delegate,
            envelopeIdWithPhotoCaptured,
            timestamp,
            dsEnvelope as DSEnvelope
        )
    }
}
