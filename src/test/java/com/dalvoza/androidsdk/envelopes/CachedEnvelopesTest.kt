/*
 * Composes envelopes through the envelope delegate and follows them through the cache. It checks
 * whether they wait for sync, how they read back, how they list by id and by sync status, and that
 * deletion takes their document file too. Each call is awaited through Kit.heard, which throws on
 * an unexpected onError.
 */
package com.dalvoza.androidsdk.envelopes

import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.envelopes.Kit.cached
import com.dalvoza.androidsdk.envelopes.Kit.composed
import com.dalvoza.androidsdk.envelopes.Kit.envelopes
import com.dalvoza.androidsdk.envelopes.Kit.heard
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSErrorCodes
import com.dalvoza.androidsdk.util.DSListFilter
import com.dalvoza.androidsdk.util.SyncStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Cached envelopes, composed and cached, read, listed, deleted, and listed by sync status. */
@RunWith(RobolectricTestRunner::class)
class CachedEnvelopesTest {

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun composedEnvelopesAreCachedReadListedAndDeleted() {
        val user = TestSdk.loggedIn()
        val mine = composed(user.name to user.email)
        val theirs = composed("Bob Seller" to "bob@example.com")

        // The user signs the first one here; the other one waits to be sent on the next sync.
        assertEquals(listOf(mine.envelopeId, false), heard("onSuccess") { envelopes.composeAndSendEnvelope(mine, it) })
        // The second argument is the sent flag. It is false when the user signs on this device and
        // true for an envelope whose only signer is someone else.
        assertEquals(listOf(theirs.envelopeId, true), heard("onSuccess") { envelopes.composeAndSendEnvelope(theirs, it) })
        // The envelope the user signs here has no sync status, while the other is PENDING until it
        // syncs.
        assertNull(cached(mine.envelopeId).syncStatus)
        val pending = cached(theirs.envelopeId)
        assertEquals(SyncStatus.PENDING, pending.syncStatus)
        assertEquals("Bob Seller", pending.recipients!!.single().signerName)
        val pdf = File(pending.documents!!.single().uri)
        assertTrue(pdf.readText().startsWith("%PDF-"))

        // Asking for PENDING or FAILED returns only the other envelope, since the user's own
        // envelope has no status.
        assertEquals(listOf(listOf(theirs.envelopeId)),
            heard("onComplete") { envelopes.getEnvelopeIds(listOf(SyncStatus.PENDING, SyncStatus.FAILED), it) })
        // DSListFilter(0, 10) asks for the first ten cached envelopes with PENDING status; only
        // one matches.
        val listed = heard("onSuccess") { envelopes.getCachedEnvelopes(DSListFilter(0, 10), listOf(SyncStatus.PENDING), it) }
        assertEquals(listOf(theirs.envelopeId), (listed[0] as List<*>).map { (it as DSEnvelope).envelopeId })

        assertEquals(listOf(theirs.envelopeId), heard("onSuccess") { envelopes.deleteCachedEnvelope(pending, it) })
        // Deleting the cached envelope also removes its PDF from disk.
        assertFalse(pdf.exists())
        assertEquals(listOf(emptyList<String>()), heard("onComplete") { envelopes.getEnvelopeIds(listOf(SyncStatus.PENDING), it) })
        // After deletion the read must end in onError; any other callback fails the check inside
        // await.
        heard("onError") { envelopes.getCachedEnvelope(theirs.envelopeId, true, it) }
    }

    @Test
    fun anOnlineEnvelopeIsNotComposedForOfflineUse() {
        TestSdk.loggedIn()
        val envelope = composed("Bob Seller" to "bob@example.com").apply { online = true }

        // An envelope marked online is refused with ENVELOPE_CREATE_ONLINE_ERROR, and the check
        // over every sync status below shows nothing was cached.
        val error = heard("onError") { envelopes.composeAndSendEnvelope(envelope, it) }[0] as DSEnvelopeException

        assertEquals(DSErrorCodes.ENVELOPE_CREATE_ONLINE_ERROR.toString(), error.errorCode)
        assertEquals(listOf(emptyList<String>()), heard("onComplete") { envelopes.getEnvelopeIds(SyncStatus.values().toList(), it) })
    }
}
