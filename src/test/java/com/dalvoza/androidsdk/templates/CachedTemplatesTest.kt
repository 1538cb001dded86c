package com.dalvoza.androidsdk.templates

import android.os.Environment
import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.delegates.DSTemplateDelegate
import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.dsmodels.DSTemplates
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSCacheTemplateListener
import com.dalvoza.androidsdk.listeners.DSGetAccountSettingsListener
import com.dalvoza.androidsdk.listeners.DSGetCachedTemplateListener
import com.dalvoza.androidsdk.listeners.DSRemoveTemplateListener
import com.dalvoza.androidsdk.listeners.DSTemplateDefinitionListListener
import com.dalvoza.androidsdk.listeners.DSTemplateListListener
import com.dalvoza.androidsdk.listeners.DSUpdateCachedTemplateListener
import com.dalvoza.androidsdk.util.DSListFilter
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.StandInUser
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** Templates cached for offline use, read back, listed, removed and refreshed through the template delegate. */
@RunWith(RobolectricTestRunner::class)
class CachedTemplatesTest {

    /**
     * Set in setUp; only its first account is used, for adding templates, changing settings and
     * matching request paths.
     */
    private lateinit var user: StandInUser
    /**
     * A getter, so every use reads the delegate from whichever SDK instance is current in this
     * test.
     */
    private val delegate get() = DocuSign.getInstance().templateDelegate

    @Before
    fun setUp() {
        user = TestSdk.loggedIn()
        // Gives caching enough room to pass the disk check; only the gating test lowers it to
        // zero.
        freeDiskSpace(gigabytes = 8)
    }

    @After
    fun tearDown() = TestSdk.stop()

    /**
     * Sets the total, free and available block counts for the data directory all to gigabytes ×
     * 262,144. For example, 8 gives 2,097,152 blocks and 0 reports a full disk.
     */
    private fun freeDiskSpace(gigabytes: Int) =
        ShadowStatFs.registerStats(Environment.getDataDirectory(), gigabytes * 262_144, gigabytes * 262_144, gigabytes * 262_144)

    /**
     * The defaults are one Buyer role with a signHere tab and one two-page "Contract" document.
     * Because documents is a vararg after role, passing documents means passing a role too.
     */
    private fun spec(name: String, role: RoleSpec = RoleSpec("Buyer", tabs = listOf(TabSpec("signHere"))),
                     vararg documents: DocumentSpec = arrayOf(DocumentSpec("Contract", StandInPdf.pdf("one", "two")))) =
        TemplateSpec(name, documents.toList(), listOf(role))

    private fun addTemplate(spec: TemplateSpec) = TestSdk.server.addTemplate(user.accounts[0].accountId, spec)

    /** "start", then the cached DSTemplate or the error message. */
    private fun cacheTemplate(templateId: String): List<Any?> {
        // An error may arrive with no "start" before it, so the list holds either ["start",
        // template] or just [message].
        val events = mutableListOf<Any?>()
        delegate.cacheTemplate(templateId, object : DSCacheTemplateListener {
            override fun onStart() { events += "start" }
            override fun onComplete(template: DSTemplate) { events += template }
            override fun onError(exception: DSTemplateException) { events += exception.message }
        })
        // Waits until the last event is something other than "start", which means the template or
        // the error has been recorded.
        TestSdk.awaitMain { events.isNotEmpty() && events.last() != "start" }
        return events
    }

    private fun cached(templateId: String): DSTemplateDefinition? {
        // Unit marks "no answer yet" because null is a real answer (nothing cached). If an
        // exception arrives, the cast on return throws and the test fails there.
        var result: Any? = Unit
        delegate.retrieveCachedTemplate(templateId, object : DSGetCachedTemplateListener {
            override fun onComplete(template: DSTemplateDefinition?) { result = template }
            override fun onError(exception: DSTemplateException) { result = exception }
        })
        TestSdk.awaitMain { result != Unit }
        return result as DSTemplateDefinition?
    }

    private fun downloaded(): Any? {
        var result: Any? = null
        delegate.retrieveDownloadedTemplates(object : DSTemplateListListener {
            override fun onStart() {}
            override fun onComplete(dsTemplates: DSTemplates) { result = dsTemplates }
            override fun onError(exception: DSTemplateException) { result = exception.message }
        })
        TestSdk.awaitMain { result != null }
        return result
    }

    /**
     * Returns the template's name paired with whether an update was available, or the error
     * message.
     */
    private fun update(templateId: String): Any? {
        var result: Any? = null
        delegate.updateCachedTemplate(templateId, object : DSUpdateCachedTemplateListener {
            override fun onComplete(template: DSTemplate, updateAvailable: Boolean) { result = template.templateName to updateAvailable }
            override fun onError(exception: DSTemplateException) { result = exception.message }
        })
        TestSdk.awaitMain { result != null }
        return result
    }

    @Test
    fun aCachedTemplateIsReadListedAndRemoved() {
        val templateId = addTemplate(spec("Purchase"))

        val events = cacheTemplate(templateId)

        assertEquals(listOf("start", DSTemplate(templateId, "Purchase")), events)
        // Caching downloads the document itself from the v2 documents endpoint, not only the
        // template definition.
        assertTrue(TestSdk.server.requests().any { it.contains("v2/accounts/${user.accounts[0].accountId}/templates/$templateId/documents/1") })
        val definition = cached(templateId)!!
        assertEquals("Buyer", definition.recipients!!.single().roleName)
        val document = definition.documents!!.single()
        // pdf("one", "two") makes two pages, so the cached document reports 2 pages.
        assertEquals("Contract" to 2, document.name to document.pages)
        assertTrue(document.uri.endsWith("Contract.pdf"))
        // The cached URI is a local file path whose content begins with the PDF header.
        assertTrue(File(document.uri).readText().startsWith("%PDF-"))
        assertEquals(listOf(templateId to "Purchase"), (downloaded() as DSTemplates).templates.map { it.templateId to it.templateName })

        var definitions: Any? = null
        delegate.getDownloadedTemplatesFullDefinition(DSListFilter(0, 10), object : DSTemplateDefinitionListListener {
            override fun onStart() {}
            override fun onComplete(dsTemplateDefinitionList: List<DSTemplateDefinition>) { definitions = dsTemplateDefinitionList }
            override fun onError(exception: DSTemplateException) { definitions = exception }
        })
        TestSdk.awaitMain { definitions != null }
        assertEquals(listOf("Purchase"), (definitions as List<*>).map { (it as DSTemplateDefinition).name })

        var removed: Boolean? = null
        delegate.removeCachedTemplate(definition, object : DSRemoveTemplateListener {
            override fun onTemplateRemoved(isRemoved: Boolean) { removed = isRemoved }
        })
        // removed stays null until the listener answers, so the wait cannot end early on a false
        // result.
        TestSdk.awaitMain { removed != null }
        assertEquals(true, removed)
        assertNull(cached(templateId))
        // Once the last cached template is removed, listing downloaded templates fails with this
        // message instead of returning an empty list.
        assertEquals("No downloaded templates available", downloaded())
    }

    @Test
    fun cachingNeedsMobileAndOfflineSigningAllowedAndDiskSpace() {
        val templateId = addTemplate(spec("Purchase"))
        // Each setting is paired with the error expected when that setting alone is false.
        val gates = listOf("signerCanSignOnMobile" to "Mobile signing disabled.",
            "allowOfflineSigning" to DSTemplateDelegate.TEMPLATE_ERROR_USER_ACCOUNT_INSUFFICIENT,
            "recipientsCanSignOffline" to DSTemplateDelegate.TEMPLATE_ERROR_RECIPIENT_OFFLINE_SIGNING)
        // Each pass turns one setting off, refreshes the SDK's copy, and expects the error alone
        // with no "start". It then turns the setting back on on the server. That re-enable only
        // reaches the SDK at the next refresh, which the following pass or the refresh after the
        // loop performs.
        for ((setting, error) in gates) {
            TestSdk.server.updateAccountSettings(user.accounts[0].accountId, mapOf(setting to "false"))
            refreshAccountSettings()
            assertEquals(setting, listOf(error), cacheTemplate(templateId))
            TestSdk.server.updateAccountSettings(user.accounts[0].accountId, mapOf(setting to "true"))
        }
        refreshAccountSettings()
        freeDiskSpace(gigabytes = 0)

        assertEquals(listOf(DSTemplateDelegate.TEMPLATE_ERROR_INSUFFICIENT_DISKSPACE), cacheTemplate(templateId))
        // The disk check and settings checks happen before any template request is made.
        assertTrue(TestSdk.server.requests().none { it.contains("/templates/$templateId") })
    }

    private fun refreshAccountSettings() {
        var done = false
        DocuSign.getInstance().authenticationDelegate.getAccountSettingsFromAPI(DocuSign.getInstance().applicationContext,
            object : DSGetAccountSettingsListener {
                override fun onSuccess() { done = true }
                // A failed refresh throws inside the listener instead of leaving awaitMain
                // waiting.
                override fun onError(error: String) = throw AssertionError(error)
            })
        TestSdk.awaitMain { done }
    }

    @Test
    fun anAnchorTabIsCachedWhereTheServerFindsItsText() {
        // The tab has an anchor string and no coordinates, so the server has to place it where the
        // text is found.
        val anchorTab = TabSpec("signHere", fields = mapOf("anchorString" to "/buyer/", "xPosition" to null, "yPosition" to null))
        // The anchor text is on page 2 of the second document, "Addendum".
        val templateId = addTemplate(spec("Purchase", RoleSpec("Buyer", tabs = listOf(anchorTab)),
            DocumentSpec("Contract", StandInPdf.pdf("Contract")), DocumentSpec("Addendum", StandInPdf.pdf("Terms", "Buyer: /buyer/"))))

        assertEquals("start", cacheTemplate(templateId).first())

        // Caching asks the server for anchor tab locations for recipient 1.
        assertTrue(TestSdk.server.requests().any { it.contains("/recipients/1/tabs?include_anchor_tab_locations=true") })
        val tab = cached(templateId)!!.recipients!!.single().tabs!!.single()
        assertEquals(listOf("2", 2, "/buyer/"), listOf(tab.documentId, tab.pageNumber, tab.anchorString))
        // x and y come from where the anchor text sits, just after the 7 characters of "Buyer: ".
        assertEquals(StandInPdf.textPosition("Buyer: ".length), tab.xPosition to tab.yPosition)
    }

    @Test
    fun updateCachedTemplateCachesAgainOnlyWhatChangedOnTheServer() {
        val templateId = addTemplate(spec("Purchase"))
        val neverCached = addTemplate(spec("Lease"))
        cacheTemplate(templateId)

        // Nothing has changed yet, so updating returns the same name with updateAvailable false.
        assertEquals("Purchase" to false, update(templateId))
        TestSdk.server.updateTemplate(templateId, spec("Purchase v2"))
        assertEquals("Purchase v2" to true, update(templateId))
        assertEquals("Purchase v2", cached(templateId)!!.name)
        // A template that was never cached counts as an update and gets cached, so two templates
        // are downloaded afterwards.
        assertEquals("Lease" to true, update(neverCached))
        assertEquals(2, (downloaded() as DSTemplates).templates.size)
    }
}
