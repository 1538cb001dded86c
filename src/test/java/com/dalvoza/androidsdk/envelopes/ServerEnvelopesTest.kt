/*
 * Runs Robolectric tests against the test server that TestSdk controls. Each test logs a user in,
 * creates an envelope on the server with onServer, and drives the envelopes API through Kit's
 * heard, which runs the block with a listener and returns the arguments of the named callback. The
 * first test checks three things: recipients come back in routing order, caching fails until
 * recipient 1 has signed, and a repeated cache call makes no new server requests. The second test
 * makes the same checks for a completed envelope's combined document.
 */
package com.dalvoza.androidsdk.envelopes

import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.envelopes.Kit.cached
import com.dalvoza.androidsdk.envelopes.Kit.envelopes
import com.dalvoza.androidsdk.envelopes.Kit.heard
import com.dalvoza.androidsdk.envelopes.Kit.onServer
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.util.DownloadStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Server envelopes fetched, cached for offline signing, and a completed one's combined document. */
@RunWith(RobolectricTestRunner::class)
class ServerEnvelopesTest {

    /**
     * Stopping TestSdk after every test keeps the logged-in user and server envelopes of one test
     * out of the next.
     */
    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun aServerEnvelopeIsFetchedAndCachedForOfflineSigningOnceItIsTheUsersTurn() {
        val user = TestSdk.loggedIn()
        // The user is listed second, so the user gets routing order 2, as the sorted check below
        // confirms, and waits on the other signer.
        val envelopeId = onServer("Bob Seller" to "bob@example.com", user.name to user.email)

        val fetched = heard("onSuccess") { envelopes.getEnvelope(envelopeId, it) }[0] as DSEnvelope
        assertEquals(listOf("Bob Seller", user.name), fetched.recipients!!.sortedBy { it.routingOrder }.map { it.signerName })
        // Caching is refused with error code 702 while recipient 1 has not yet signed.
        assertEquals("702", (heard("onError") { envelopes.cacheEnvelope(envelopeId, it) }[0] as DSEnvelopeException).errorCode)

        // Once recipient 1 has signed, the user at routing order 2 is next, and caching may
        // proceed.
        TestSdk.server.completeSigning(envelopeId, "1")
        // A Heard is used directly so the calls made before completion can be inspected: exactly
        // one call, onStart, must be recorded when cacheEnvelope returns.
        val caching = Heard()
        envelopes.cacheEnvelope(envelopeId, caching)
        assertEquals("onStart", caching.calls.single().first)
        val cached = caching.await("onComplete")[0] as DSEnvelope

        assertEquals(DownloadStatus.DOWNLOADED, cached.downloadStatus)
        assertEquals(true, cached.hasServerAssignedId)
        assertTrue(File(cached.documents!!.single().uri).exists())
        // Only the user's recipient, routing order 2, must carry a non-empty offline signing hash.
        assertFalse(cached.recipients!!.single { it.routingOrder == 2 }.offlineAttributes?.offlineSigningHash.isNullOrEmpty())
        // Requests that mention the envelope id are counted before a second cacheEnvelope; an
        // unchanged count afterwards shows the repeat is answered from the cache.
        val requests = TestSdk.server.requests().count { envelopeId in it }
        assertEquals(envelopeId, (heard("onComplete") { envelopes.cacheEnvelope(envelopeId, it) }[0] as DSEnvelope).envelopeId)
        assertEquals(requests, TestSdk.server.requests().count { envelopeId in it })
    }

    @Test
    fun aCompletedEnvelopesCombinedDocumentIsDownloadedOnce() {
        val user = TestSdk.loggedIn()
        val envelopeId = onServer("Bob Seller" to "bob@example.com", user.name to user.email)
        // Before any recipient has signed, the envelope is not completed, so the combined document
        // request fails with code 37.
        assertEquals("37", (heard("onError") { envelopes.getCompletedEnvelopeCombinedDocument(envelopeId, it) }[0]
            as DSEnvelopeException).errorCode)
        TestSdk.server.completeSigning(envelopeId, "1")
        // The envelope is cached while it is the user's turn, so cached(envelopeId) can find it
        // later.
        heard("onComplete") { envelopes.cacheEnvelope(envelopeId, it) }
        // Recipient 2, the user, signing completes the envelope.
        TestSdk.server.completeSigning(envelopeId, "2")

        // onSuccess gives the envelope id and the path of the downloaded file, destructured here.
        val (id, path) = heard("onSuccess") { envelopes.getCompletedEnvelopeCombinedDocument(envelopeId, it) }

        assertEquals(envelopeId, id)
        assertTrue(File(path as String).exists())
        assertEquals(DownloadStatus.DOWNLOADED to user.name, cached(envelopeId).let { it.downloadStatus to it.senderName })
        // Combined-document requests are counted before and after a second call; equal counts show
        // the second answer reuses the local file.
        val downloads = TestSdk.server.requests().count { "/documents/combined" in it }
        assertEquals(listOf(envelopeId, path), heard("onSuccess") { envelopes.getCompletedEnvelopeCombinedDocument(envelopeId, it) })
        assertEquals(downloads, TestSdk.server.requests().count { "/documents/combined" in it })
    }
}
