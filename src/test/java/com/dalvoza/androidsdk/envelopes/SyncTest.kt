/*
 * Tests sync of locally kept envelopes to the test server, one at a time with syncEnvelope or all
 * at once with syncAllEnvelopes. Envelopes are composed locally with composeAndSendEnvelope, which
 * does not reach the server on its own, as the empty server list in the last test shows. Envelopes
 * naming the user as signer are first signed with signOffline; envelopes addressed only to others
 * sync without that step. Each test then checks the server side (status, signature image, envelope
 * count) and the local cache (moved to the server id, gone, or marked FAILED). SyncAll records
 * callbacks as short strings so whole sequences can be compared.
 */
package com.dalvoza.androidsdk.envelopes

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.envelopes.Kit.cached
import com.dalvoza.androidsdk.envelopes.Kit.composed
import com.dalvoza.androidsdk.envelopes.Kit.envelopes
import com.dalvoza.androidsdk.envelopes.Kit.heard
import com.dalvoza.androidsdk.envelopes.Kit.host
import com.dalvoza.androidsdk.envelopes.Kit.onServer
import com.dalvoza.androidsdk.envelopes.Kit.signedOffline
import com.dalvoza.androidsdk.exceptions.DSErrorCodes
import com.dalvoza.androidsdk.exceptions.DSException
import com.dalvoza.androidsdk.exceptions.DSSyncException
import com.dalvoza.androidsdk.listeners.DSSyncAllEnvelopesListener
import com.dalvoza.androidsdk.util.SyncStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Syncing one cached envelope, or all pending ones. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun aLocalEnvelopeSignedOfflineIsCreatedOnTheServerAndCachedUnderItsServerId() {
        val user = TestSdk.loggedIn()
        val envelope = composed(user.name to user.email)
        heard("onSuccess") { envelopes.composeAndSendEnvelope(envelope, it) }
        // The user is the only signer, so the envelope must be signed offline before it counts as
        // pending for sync.
        signOffline(envelope.envelopeId)

        // For a locally composed envelope, onSuccess yields the local id and a different,
        // server-assigned id.
        val (localId, serverId) = heard("onSuccess") { envelopes.syncEnvelope(envelope.envelopeId, false, it) }

        assertEquals(envelope.envelopeId, localId)
        val onServer = TestSdk.server.envelope(serverId as String)
        assertEquals("completed", onServer.status)
        assertNotNull(onServer.recipients.single().signatureImage)
        assertEquals(serverId, cached(serverId).envelopeId)
        // After sync the envelope is cached only under its server id, so a lookup by the local id
        // must fail.
        heard("onError") { envelopes.getCachedEnvelope(envelope.envelopeId, true, it) }
    }

    @Test
    fun aServerEnvelopeSignedOfflineHasItsRecipientsUpdated() {
        val user = TestSdk.loggedIn()
        val envelopeId = onServer("Bob Seller" to "bob@example.com", user.name to user.email)
        TestSdk.server.completeSigning(envelopeId, "1")
        // Caching needs recipient 1 to have signed first, as ServerEnvelopesTest checks.
        heard("onComplete") { envelopes.cacheEnvelope(envelopeId, it) }
        signOffline(envelopeId)

        // An envelope that already had a server id keeps it, so onSuccess reports the same id
        // twice.
        assertEquals(listOf(envelopeId, envelopeId), heard("onSuccess") { envelopes.syncEnvelope(envelopeId, true, it) })

        val onServer = TestSdk.server.envelope(envelopeId)
        assertEquals("completed", onServer.status)
        assertNotNull(onServer.recipients.single { it.recipientId == "2" }.signatureImage)
        heard("onError") { envelopes.getCachedEnvelope(envelopeId, true, it) }
    }

    @Test
    fun syncAllSendsEveryPendingEnvelopeWithOneCallAtATime() {
        TestSdk.loggedIn()
        // Two envelopes for another signer are composed locally; neither reaches the server until
        // sync.
        val ids = List(2) {
            composed("Bob Seller" to "bob@example.com")
                .also { envelope -> heard("onSuccess") { envelopes.composeAndSendEnvelope(envelope, it) } }.envelopeId
        }
        val first = SyncAll()
        val second = SyncAll()

        // The second call starts while the first is still running, so it is rejected at once with
        // ENVELOPES_SYNC_ALL_IN_PROGRESS_ERROR and hears nothing else.
        envelopes.syncAllEnvelopes(false, first)
        envelopes.syncAllEnvelopes(false, second)

        assertEquals(listOf("error ${DSErrorCodes.ENVELOPES_SYNC_ALL_IN_PROGRESS_ERROR}"), second.heard)
        TestSdk.awaitMain { first.heard.last().startsWith("complete") }
        // Success callbacks may arrive in either order, so the middle entries are sorted before
        // comparing; "complete []" means no envelope failed. Example: start, synced B, synced A,
        // complete [] still matches.
        assertEquals(listOf("start") + ids.map { "synced $it" }.sorted() + "complete []",
            listOf(first.heard.first()) + first.heard.drop(1).dropLast(1).sorted() + first.heard.last())
        assertEquals(2, TestSdk.server.envelopes().size)
        // With nothing left pending, a third run reports start and then
        // NO_ENVELOPES_TO_SYNC_ERROR.
        val third = SyncAll()
        envelopes.syncAllEnvelopes(false, third)
        TestSdk.awaitMain { third.heard.size == 2 }
        assertEquals(listOf("start", "error ${DSErrorCodes.NO_ENVELOPES_TO_SYNC_ERROR}"), third.heard)
    }

    @Test
    fun onlyPendingEnvelopesSyncAndOneTheServerRefusesIsMarkedFailed() {
        val user = TestSdk.loggedIn()
        val mine = composed(user.name to user.email)
        heard("onSuccess") { envelopes.composeAndSendEnvelope(mine, it) }
        // This envelope names the user as signer and was not signed offline, so it is not pending
        // and sync fails with ENVELOPE_SYNC_ERROR.
        val notPending = heard("onError") { envelopes.syncEnvelope(mine.envelopeId, false, it) }
        assertEquals(DSErrorCodes.ENVELOPE_SYNC_ERROR.toString(), (notPending[0] as DSSyncException).errorCode)

        // Clearing the only recipient's email makes the server refuse to create the envelope.
        val noEmail = composed("Bob Seller" to "bob@example.com").apply { recipients!!.single().email = null }
        heard("onSuccess") { envelopes.composeAndSendEnvelope(noEmail, it) }
        // onError gives the exception, the local id and the retry count; after one failed attempt
        // the count is 1 and the cache entry is marked FAILED.
        val (error, localId, retries) = heard("onError") { envelopes.syncEnvelope(noEmail.envelopeId, false, it) }

        assertEquals("INVALID_EMAIL_ADDRESS_FOR_RECIPIENT", (error as DSSyncException).errorCode)
        assertEquals(listOf(noEmail.envelopeId, 1), listOf(localId, retries))
        assertEquals(SyncStatus.FAILED, cached(noEmail.envelopeId).syncStatus)
        // Neither envelope was created on the server.
        assertTrue(TestSdk.server.envelopes().isEmpty())
    }

    /**
     * The delegate call comes first so that Kit's signedOffline acts on the signing it started;
     * await then waits for onSuccess.
     */
    private fun signOffline(envelopeId: String) {
        val signing = Heard()
        DocuSign.getInstance().signingDelegate.signOffline(host(), envelopeId, signing)
        signedOffline()
        signing.await("onSuccess")
    }

    /** What a sync-all listener hears, as text. */
    private class SyncAll : DSSyncAllEnvelopesListener {
        val heard = mutableListOf<String>()
        override fun onStart() { heard += "start" }
        /**
         * Only the local id is recorded, so the sorted list can be compared with the ids of the
         * composed envelopes.
         */
        override fun onEnvelopeSyncSuccess(localEnvelopeId: String, serverEnvelopeId: String) { heard += "synced $localEnvelopeId" }
        override fun onEnvelopeSyncError(exception: DSSyncException, localEnvelopeId: String, syncRetryCount: Int?) {
            heard += "failed $localEnvelopeId ${exception.message}"
        }
        /**
         * The list is printed through its toString, so no failures give "complete []" and a null
         * list gives "complete null".
         */
        override fun onComplete(failedEnvelopeIdList: List<String>?) { heard += "complete $failedEnvelopeIdList" }
        override fun onError(exception: DSException) { heard += "error ${exception.errorCode}" }
    }
}
