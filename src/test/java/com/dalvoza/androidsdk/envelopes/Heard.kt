/*
 * Records every listener callback as a name and its argument list, so a test can wait for one
 * named callback without writing a listener for each call. The overloads of onSuccess, onComplete,
 * onCancel and onError all record under the bare method name, so callers tell them apart only by
 * their arguments. await runs the main looper through TestSdk.awaitMain, takes the earliest
 * matching entry, removes it and returns its arguments. It fails when onError arrives in place of
 * the name asked for.
 */
package com.dalvoza.androidsdk.envelopes

import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSSyncException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSCacheEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSCacheTemplateListener
import com.dalvoza.androidsdk.listeners.DSCapturePhotoListener
import com.dalvoza.androidsdk.listeners.DSComposeAndSendEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSDeleteCachedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSDownloadCompletedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSGetCachedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSGetEnvelopeIdsListener
import com.dalvoza.androidsdk.listeners.DSGetEnvelopeListListener
import com.dalvoza.androidsdk.listeners.DSGetEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSOfflineSigningWithPhotoListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateWithPhotoListener
import com.dalvoza.androidsdk.listeners.DSSyncEnvelopeListener

/** One listener for the envelope, template and offline signing calls: it keeps the calls it hears, in order. */
class Heard : DSComposeAndSendEnvelopeListener, DSGetCachedEnvelopeListener, DSGetEnvelopeListListener,
    DSGetEnvelopeIdsListener, DSDeleteCachedEnvelopeListener, DSSyncEnvelopeListener, DSGetEnvelopeListener,
    DSCacheEnvelopeListener, DSDownloadCompletedEnvelopeListener, DSOfflineSigningWithPhotoListener,
    DSOfflineUseTemplateWithPhotoListener, DSCacheTemplateListener {

    /**
     * Pairs of callback name and arguments, in arrival order; an entry stays until an await takes
     * it.
     */
    val calls = mutableListOf<Pair<String, List<Any?>>>()

    /** Runs the main looper until [name] or onError is heard, and returns that call's arguments. */
    fun await(name: String): List<Any?> {
        // onError also ends the wait, so a failing call stops at once instead of waiting for a
        // callback that never comes.
        TestSdk.awaitMain { calls.any { it.first == name || it.first == "onError" } }
        val call = calls.first { it.first == name || it.first == "onError" }
        // Removing the entry lets a second await for the same name take the next such callback.
        // Entries such as onStart stay in place.
        calls.remove(call)
        // When onError arrived and the test asked for another name, the check throws with the
        // error's arguments in its message.
        check(call.first == name) { "Heard ${call.first} ${call.second} instead of $name" }
        return call.second
    }

    private fun hear(name: String, vararg args: Any?) {
        // The vararg array becomes a list, so callers index the arguments, as in await(name)[0].
        calls += name to args.toList()
    }

    override fun onStart() = hear("onStart")
    override fun onSuccess(envelopeId: String, isEnvelopeSent: Boolean) = hear("onSuccess", envelopeId, isEnvelopeSent)
    override fun onSuccess(localEnvelopeId: String, serverEnvelopeId: String) = hear("onSuccess", localEnvelopeId, serverEnvelopeId)
    override fun onSuccess(envelopes: List<DSEnvelope>) = hear("onSuccess", envelopes)
    override fun onSuccess(envelope: DSEnvelope) = hear("onSuccess", envelope)
    override fun onSuccess(envelopeId: String) = hear("onSuccess", envelopeId)
    override fun onComplete(envelope: DSEnvelope) = hear("onComplete", envelope)
    override fun onComplete(envelopeIdList: List<String>) = hear("onComplete", envelopeIdList)
    override fun onComplete(envelopeId: String) = hear("onComplete", envelopeId)
    override fun onComplete(template: DSTemplate) = hear("onComplete", template)
    override fun onCancel(envelopeId: String) = hear("onCancel", envelopeId)
    override fun onCancel(templateId: String, envelopeId: String?) = hear("onCancel", templateId, envelopeId)
    override fun onCapturePhotoStart(listener: DSCapturePhotoListener) = hear("onCapturePhotoStart", listener)
    override fun onError(exception: DSEnvelopeException) = hear("onError", exception)
    override fun onError(exception: DSSigningException) = hear("onError", exception)
    override fun onError(exception: DSTemplateException) = hear("onError", exception)
    /**
     * The extra sync-error arguments follow the exception, so index 1 is the local envelope id and
     * index 2 the retry count.
     */
    override fun onError(exception: DSSyncException, localEnvelopeId: String, syncRetryCount: Int?) =
        hear("onError", exception, localEnvelopeId, syncRetryCount)
}
