// Stand-in servers for the example and the tests (not a real server): the plain Kotlin types of StandInServer's API,
// i.e. what a test gives the server (accounts, users, templates) and what it reads back (envelopes, telemetry).
package com.dalvoza.standin

/** An account of the stand-in eSign server. Ids are UUIDs, as the SDK expects. */
data class StandInAccount(val accountId: String, val name: String)

/** A user who can sign in (OAuth, access token, or legacy email and password); the first account is the default. */
data class StandInUser(
    val userId: String,
    val name: String,
    val email: String,
    val password: String,
    val accounts: List<StandInAccount>
)

/** What POST /oauth/token hands out. */
data class StandInTokens(val accessToken: String, val refreshToken: String, val expiresIn: Int)

/** The kinds of recipient the SDK sends and reads, with the name of their list in the REST JSON. */
enum class RecipientKind(val listName: String) {
    SIGNER("signers"),
    IN_PERSON_SIGNER("inPersonSigners"),
    CARBON_COPY("carbonCopies")
}

/**
 * A tab (field) of a template role. [type] is the name of its REST list without "Tabs": "signHere", "initialHere",
 * "text", "fullName", "dateSigned", "checkbox", "list", "radioGroup", "tabGroup"... [value] becomes the tab's "value"
 * (a checkbox is checked with fields = mapOf("selected" to "true")). [fields] adds or replaces any other REST field
 * of the tab; its values become JSON, so lists and maps work too (e.g. "radios", "listItems"); a null removes one.
 */
data class TabSpec(
    val type: String,
    val documentId: String = "1",
    val pageNumber: Int = 1,
    val x: Int = 100,
    val y: Int = 100,
    val label: String? = null,
    val value: String? = null,
    val fields: Map<String, Any?> = emptyMap()
)

/**
 * A role (recipient) of a template. For an in-person signer, [name] and [email] are the signer's and
 * [hostName]/[hostEmail] the host's; a role left without name or email is filled by the envelope's templateRoles.
 * [note] is the sender's private message to the recipient.
 */
data class RoleSpec(
    val roleName: String,
    val kind: RecipientKind = RecipientKind.SIGNER,
    val name: String? = null,
    val email: String? = null,
    val routingOrder: Int = 1,
    val tabs: List<TabSpec> = emptyList(),
    val hostName: String? = null,
    val hostEmail: String? = null,
    val note: String? = null
)

/** A document of a template; its id defaults to its position ("1", "2"...). */
class DocumentSpec(val name: String, val pdf: ByteArray, val documentId: String? = null)

/** A custom field of a template: a list field when [listItems] is given, a text field otherwise. */
data class CustomFieldSpec(
    val name: String,
    val value: String = "",
    val listItems: List<String>? = null,
    val required: Boolean = false,
    val show: Boolean = true
)

/** A template to load into the server with [StandInServer.addTemplate]. */
data class TemplateSpec(
    val name: String,
    val documents: List<DocumentSpec>,
    val roles: List<RoleSpec>,
    val description: String = "",
    val emailSubject: String = "Please sign: $name",
    val emailBlurb: String = "",
    val customFields: List<CustomFieldSpec> = emptyList()
)

/** A document of an envelope as the server holds it. */
class DocumentInfo(val documentId: String, val name: String, val pages: Int, val pdf: ByteArray) {
    override fun toString() = "DocumentInfo($documentId, $name, $pages pages, ${pdf.size} bytes)"
}

/** A tab of an envelope recipient: its REST type (list name without "Tabs"), id, label and value (or selection). */
data class TabInfo(val type: String, val tabId: String?, val label: String?, val value: String?)

/** A recipient of an envelope as the server holds it, with the images uploaded for it. */
class RecipientInfo(
    val recipientId: String,
    val kind: RecipientKind,
    val roleName: String?,
    val name: String?,
    val email: String?,
    val hostName: String?,
    val hostEmail: String?,
    val clientUserId: String?,
    val routingOrder: Int,
    /** "created", "sent", "delivered", "completed" or "declined". */
    val status: String,
    val declineReason: String?,
    val tabs: List<TabInfo>,
    val signatureImage: ByteArray?,
    val initialsImage: ByteArray?,
    /** The photo of a sign-with-photo offline signing (JPEG). */
    val photo: ByteArray?
) {
    override fun toString() = "RecipientInfo($recipientId, $kind, $roleName, $name, $email, $status)"
}

/** An envelope as the server holds it. */
data class EnvelopeInfo(
    val envelopeId: String,
    val accountId: String,
    val senderUserId: String,
    /** The template it was created from, or null for an envelope composed by the SDK. */
    val templateId: String?,
    /** "created", "sent", "delivered", "completed" or "declined". */
    val status: String,
    val emailSubject: String?,
    val documents: List<DocumentInfo>,
    val recipients: List<RecipientInfo>
) {
    fun recipient(recipientId: String): RecipientInfo = recipients.first { it.recipientId == recipientId }
}

/** A telemetry event the SDK posted, with the instrumentation key it was sent with. */
data class TelemetryEvent(
    val instrumentationKey: String,
    val category: String?,
    val name: String?,
    val type: String?,
    val data: Map<String, String>,
    val appVersion: String?,
    val traceToken: String?,
    val environment: String?,
    val site: String?,
    val application: String?
)
