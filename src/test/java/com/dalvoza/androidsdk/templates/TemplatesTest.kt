/*
 * Checks listing and fetching server templates through the template delegate. Listing goes a page
 * at a time, and each template can be fetched as a full definition. Helpers start a delegate call
 * with a recording listener and block in TestSdk.awaitMain until it answers. The answer is
 * returned as events or as a single result. The tests cover paging and ordering, how the count and
 * start position are checked, how recipients, tabs, custom fields and documents are mapped, and
 * when a template counts as cacheable.
 */
package com.dalvoza.androidsdk.templates

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.delegates.DSTemplateDelegate
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.dsmodels.DSTemplates
import com.dalvoza.androidsdk.dsmodels.DSTemplatesFilter
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSTemplateListListener
import com.dalvoza.androidsdk.listeners.DSTemplateListener
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.standin.CustomFieldSpec
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RecipientKind
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.StandInUser
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Templates from the server, listed a page at a time and fetched one by one. */
@RunWith(RobolectricTestRunner::class)
class TemplatesTest {

    private lateinit var user: StandInUser

    @Before
    fun setUp() { user = TestSdk.loggedIn() }

    @After
    fun tearDown() = TestSdk.stop()

    private val delegate get() = DocuSign.getInstance().templateDelegate

    /**
     * Each template has one single-page "Contract" and one "Buyer" role, with only a signHere tab
     * unless other tabs are given.
     */
    private fun addTemplate(name: String, tabs: List<TabSpec> = listOf(TabSpec("signHere"))) =
        TestSdk.server.addTemplate(user.accounts[0].accountId, TemplateSpec(name,
            listOf(DocumentSpec("Contract", StandInPdf.pdf("page one"))), listOf(RoleSpec("Buyer", tabs = tabs))))

    /** The events a list listener hears, in order: "start", then the DSTemplates or the error message. */
    private fun getTemplates(count: Int, startPosition: Int): List<Any?> {
        // Events are "start" and then the DSTemplates or the error message. Filter errors come
        // alone, with no "start".
        val events = mutableListOf<Any?>()
        delegate.getTemplates(DSTemplatesFilter(count, null, null, startPosition), object : DSTemplateListListener {
            override fun onStart() { events += "start" }
            override fun onComplete(dsTemplates: DSTemplates) { events += dsTemplates }
            override fun onError(exception: DSTemplateException) { events += exception.message }
        })
        // lastOrNull() is also not "start" on an empty list, so isNotEmpty is needed to wait for a
        // real answer.
        TestSdk.awaitMain { events.lastOrNull() != "start" && events.isNotEmpty() }
        return events
    }

    private fun getTemplate(templateId: String): Any? {
        var result: Any? = null
        delegate.getTemplate(templateId, null, object : DSTemplateListener {
            override fun onComplete(template: DSTemplateDefinition) { result = template }
            override fun onError(exception: DSTemplateException) { result = exception }
        })
        TestSdk.awaitMain { result != null }
        return result
    }

    @Test
    fun getTemplatesListsAPageOfTheAccountsTemplatesByName() {
        // Maps each name to its template id. The names are added in the order Lease, Deed, Bill of
        // sale.
        val ids = listOf("Lease", "Deed", "Bill of sale").associateWith { addTemplate(it) }

        // Sorted by name, the list is Bill of sale, Deed, Lease. Start position 1 skips the first
        // entry and count 2 takes Deed and Lease.
        val events = getTemplates(count = 2, startPosition = 1)

        assertEquals("start", events[0])
        val page = events[1] as DSTemplates
        assertEquals(listOf("Deed", "Lease"), page.templates.map { it.templateName })
        assertEquals(listOf(ids["Deed"], ids["Lease"]), page.templates.map { it.templateId })
        // The result size counts the page (2), while the total counts every template in the
        // account (3).
        assertEquals(2, page.resultTemplatesSize)
        assertEquals(3, page.totalTemplatesSize)
    }

    @Test
    fun getTemplatesRejectsABadFilterWithoutAskingAndReportsAnEmptyAccount() {

        // Counts of 0 and 51 are rejected and 50 is accepted. A start position of -1 is rejected.
        assertEquals(listOf(DSTemplateDelegate.TEMPLATE_ERROR_COUNT_INVALID), getTemplates(count = 0, startPosition = 0))
        assertEquals(listOf(DSTemplateDelegate.TEMPLATE_ERROR_COUNT_INVALID), getTemplates(count = 51, startPosition = 0))
        assertEquals(listOf(DSTemplateDelegate.TEMPLATE_ERROR_START_POSITION_INVALID), getTemplates(count = 50, startPosition = -1))
        // The rejected filters fail before any request reaches the server.
        assertFalse(TestSdk.server.requests().any { it.contains("/templates") })
        // A valid filter on an account with no templates starts, then reports this error.
        assertEquals(listOf("start", DSTemplateDelegate.TEMPLATE_ERROR_NO_TEMPLATES), getTemplates(count = 50, startPosition = 0))
    }

    @Test
    fun getTemplateFetchesTheDefinitionAndFindsItCacheable() {
        // Two documents with 2 and 1 pages, a signer and a carbon-copy recipient, and one list
        // custom field plus one text custom field.
        val templateId = TestSdk.server.addTemplate(user.accounts[0].accountId, TemplateSpec("Purchase",
            listOf(DocumentSpec("Contract", StandInPdf.pdf("one", "two")), DocumentSpec("Terms", StandInPdf.pdf("terms"))),
            listOf(RoleSpec("Buyer", tabs = listOf(TabSpec("signHere"), TabSpec("text", label = "Lot", value = "42"))),
                RoleSpec("Agent", RecipientKind.CARBON_COPY, "Al Agent", "al@example.com")),
            customFields = listOf(CustomFieldSpec("Region", "North", listOf("North", "South")), CustomFieldSpec("Ref", "7"))))

        val definition = getTemplate(templateId) as DSTemplateDefinition

        assertEquals("Purchase", definition.name)
        // errorDetails serves as the assertion message, so a failure shows why the template was
        // judged uncacheable.
        assertTrue(definition.cacheable.errorDetails, definition.cacheable.isCacheable)
        // Sorting by recipientId puts Buyer first and Agent second for the destructuring.
        val (buyer, agent) = definition.recipients!!.sortedBy { it.recipientId }
        // The template has not been sent, so its signer has the CREATED status.
        assertEquals(Triple("Buyer", DSRecipientType.SIGNER, RecipientStatus.CREATED), Triple(buyer.roleName, buyer.type, buyer.status))
        assertEquals(listOf(DSTabType.SIGNATURE, DSTabType.TEXT), buyer.tabs!!.map { it.type })
        assertEquals("42", buyer.tabs!![1].value)
        assertEquals(Triple(DSRecipientType.CARBON_COPY, "Al Agent", "al@example.com"),
            Triple(agent.type, agent.signerName, agent.email))
        assertEquals(listOf("North", "South"), definition.customFields!!.listCustomFields!!.single().listItems)
        assertEquals("7", definition.customFields!!.textCustomFields!!.single().value)
        assertEquals(listOf("Contract" to 2, "Terms" to 1), definition.documents!!.map { it.name to it.pages })
    }

    @Test
    fun aTemplateWithUnsupportedTabsIsNotCacheableAndAnUnknownOneFails() {
        // The approve tab type makes the template uncacheable, while fetching it still succeeds.
        val templateId = addTemplate("Approval", tabs = listOf(TabSpec("signHere"), TabSpec("approve")))

        val cacheable = (getTemplate(templateId) as DSTemplateDefinition).cacheable
        val unknown = getTemplate("no-such-template") as DSTemplateException

        assertFalse(cacheable.isCacheable)
        // The details name the tab type that blocked caching.
        assertTrue(cacheable.errorDetails, cacheable.errorDetails!!.contains("approve"))
        // An unknown id reaches onError, with the server's message carried through.
        assertTrue(unknown.message, unknown.message!!.contains("Invalid template ID"))
    }
}
