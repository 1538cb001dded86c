/*
 * Forwards each value emitted by an RxJava stream to DSSigningDelegate.signOfflineEnvelope,
 * together with the context, listener, delegate, envelope id and timestamp captured at
 * construction.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.listeners.DSOfflineSigningListener

import io.reactivex.functions.Consumer

/**
 * Consumer that handles the signing of the offline envelope
 */
internal class SigningEnvelopeConsumer(
    private val context: Context,
    private val performanceId: Long?,
    private val listener: DSOfflineSigningListener,
    private val delegate: DSSigningDelegate,
    private val envelopeId: String,
    private val timestamp: Long
) :
    Consumer<Any> {

    /**
     * The cast throws ClassCastException if the emitted value is not a DSEnvelope.
     */
    override fun accept(dsEnvelope: Any) {
        DSSigningDelegate.signOfflineEnvelope(
            context, performanceId, listener, delegate,
            envelopeId, timestamp, dsEnvelope as DSEnvelope
        )
    }
}
