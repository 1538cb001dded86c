/*
 * Tests the caching layer directly: the domain database's schema version, the 17-to-18 migration
 * on a hand-built database, and round trips through TemplateRepository and EnvelopeRepository. The
 * repository tests write on the RxJava io scheduler and block for the result. They then read the
 * same id back and compare each part the write carried: recipients, tabs, list items, custom
 * fields and documents, including the file a document's uri points at.
 */
package com.dalvoza.androidsdk.domain

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_17_18
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.domain.db.repository.TemplateRepository
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.dsmodels.DSTextCustomField
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSTemplateListener
import com.dalvoza.standin.CustomFieldSpec
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules caching rests on: the database, and what the repositories write reading back whole. */
@RunWith(RobolectricTestRunner::class)
class CachingTest {

    @After
    fun tearDown() = TestSdk.stop()

    @Test
    fun theDatabaseOpensAtVersion32() {
        TestSdk.loggedIn()
        val db = DSMDomain.getInstance()!!.docusignDb!!
        // Reads the version from the open SQLite file, so the number is the one stored on disk
        // rather than one Room reports.
        assertEquals(32, db.openHelper.writableDatabase.version)
    }

    @Test
    fun everyEnvelopeDocumentIsCarriedFromVersion17To18() {
        // A bare SQLite helper at version 17, holding only the envelopeDocument table, built on
        // the context TestSdk.start returns, gives the database shape the migration starts from.
        val old = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(TestSdk.start())
            .callback(object : SupportSQLiteOpenHelper.Callback(17) {
                override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL("CREATE TABLE `envelopeDocument` (`id` INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT NOT NULL, `envelopeId` TEXT NOT NULL, `documentId` INTEGER NOT NULL, `authoritativeCopy` TEXT, " +
                    "`docMimeType` TEXT, `name` TEXT NOT NULL, `order` INTEGER, `pages` INTEGER, `signerMustAcknowledge` TEXT, " +
                    "`size` INTEGER NOT NULL, `uri` TEXT NOT NULL)")
                // The upgrade is empty, so opening this helper never changes the table created
                // above.
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()).writableDatabase
        // More rows than one cursor window holds
        val folder = "/data/".padEnd(16 * 1024, 'f')
        repeat(300) { old.execSQL("INSERT INTO envelopeDocument (envelopeId, documentId, name, size, uri) VALUES (?, ?, ?, ?, ?)",
            arrayOf("e1", it, "Contract $it", 1024, "$folder/$it.pdf")) }

        // The migration runs on the open database. The query then needs 300 rows and 300 distinct
        // uris, so no document was dropped or merged on the way.
        MigrationHelper_17_18.migrate_17_18(old)
        old.query("SELECT count(*), count(DISTINCT uri) FROM envelopeDocument").use {
            it.moveToFirst()
            assertEquals(listOf(300, 300), listOf(it.getInt(0), it.getInt(1)))
        }
    }

    @Test
    fun aCachedTemplateDefinitionReadsBackWhole() {
        val user = TestSdk.loggedIn()
        // One two-page document and one Buyer role whose signHere, list and text tabs come back
        // below as SIGNATURE, LIST and TEXT, plus a text custom field Lot with value 42.
        val templateId = TestSdk.server.addTemplate(user.accounts[0].accountId, TemplateSpec(
            "Purchase", listOf(DocumentSpec("Contract", StandInPdf.pdf("page one", "page two"))),
            listOf(RoleSpec("Buyer", tabs = listOf(TabSpec("signHere"), TabSpec("list", label = "Terms",
                fields = mapOf("listItems" to listOf(mapOf("text" to "Cash", "value" to "cash")))), TabSpec("text", label = "Note")))),
            customFields = listOf(CustomFieldSpec("Lot", "42"))))
        // Holds either the template or the exception; the later cast to DSTemplateDefinition
        // throws if the fetch failed.
        var definition: Any? = null
        DocuSign.getInstance().templateDelegate.getTemplate(templateId, null, object : DSTemplateListener {
            override fun onComplete(template: DSTemplateDefinition) { definition = template }
            override fun onError(exception: DSTemplateException) { definition = exception }
        })
        // awaitMain keeps running until one of the two callbacks has set the value.
        TestSdk.awaitMain { definition != null }

        val repository = TemplateRepository()
        // Both calls run on the io scheduler and block, so the cache write has finished before the
        // read starts.
        val cached = Schedulers.io().let {
            Single.defer { repository.cacheTemplate(definition as DSTemplateDefinition) }.subscribeOn(it).blockingGet()
            repository.getCachedTemplateSingle(templateId)!!.subscribeOn(it).blockingGet()
        }

        assertEquals("Purchase", cached.name)
        val recipient = cached.recipients!!.single()
        assertEquals("Buyer", recipient.roleName)
        assertEquals(setOf(DSTabType.SIGNATURE, DSTabType.LIST, DSTabType.TEXT), recipient.tabs!!.map { it.type }.toSet())
        // The list tab keeps its one item with value cash, while the text tab must come back with
        // no list items.
        assertEquals("cash", recipient.tabs!!.single { it.type == DSTabType.LIST }.listItems!!.single().value)
        assertTrue(recipient.tabs!!.single { it.type == DSTabType.TEXT }.listItems.isNullOrEmpty())
        assertEquals("42", cached.customFields!!.textCustomFields!!.single().value)
        val document = cached.documents!!.single()
        assertEquals(2, document.pages)
        // The document's uri names a file on disk that holds the PDF itself, not only a stored
        // path.
        assertTrue(File(document.uri).readText().startsWith("%PDF-"))
    }

    @Test
    fun aCachedEnvelopeReadsBackWithItsRecipientsTabsAndDocuments() {
        val app = TestSdk.loggedIn().let { DocuSign.getInstance().applicationContext }
        // The PDF is written to the app's files folder and given to the document as a file URI.
        val pdf = File(app.filesDir, "contract.pdf").apply { writeBytes(StandInPdf.pdf("contract")) }
        val envelope = DSEnvelope.Builder()
            .envelopeName("Purchase")
            .document(DSDocument.Builder().documentId("1").name("Contract").uri(pdf.toURI().toString()).build())
            .recipient(DSEnvelopeRecipient.Builder().recipientId("1").routingOrder(1).type(DSRecipientType.SIGNER)
                .signerName("Ann Buyer").signerEmail("ann@example.com")
                .tab(DSTab.Builder().documentId("1").recipientId("1").pageNumber(1).type(DSTabType.TEXT)
                    .xPosition(10).yPosition(10).value("Lot 42").build())
                .build())
            .textCustomField(DSTextCustomField(0, "Lot", "42", false, true))
            .build()

        val repository = EnvelopeRepository()
        val cached = Schedulers.io().let {
            // The envelope is cached, then read back by its id with documents included; both calls
            // block on the io scheduler.
            repository.getCacheEnvelopeSingle(envelope).subscribeOn(it).blockingGet()
            repository.getCachedEnvelopeSingle(envelope.envelopeId, includeDocuments = true).subscribeOn(it).blockingGet()
        }

        assertEquals("Purchase", cached.envelopeName)
        val recipient = cached.recipients!!.single()
        assertEquals("Ann Buyer", recipient.signerName)
        assertEquals("Lot 42", recipient.tabs!!.single().value)
        // The cached document's file may be at another path, so its content is compared with the
        // source PDF.
        assertEquals(pdf.readText(), File(cached.documents!!.single().uri).readText())
        // The document was built with no order set, yet it must read back with order 1.
        assertEquals(1, cached.documents!!.single().order)
        assertEquals("42", cached.customFields!!.textCustomFields!!.single().value)
    }
}
