// Stand-in servers for the example and the tests (not a real server): ONE in-process HTTP server on 127.0.0.1 that
// plays the three servers the SDK talks to, with all state in memory. Their paths don't overlap:
//   /oauth/...             the account (OAuth) server        (StandInAccountServer.kt)
//   /restapi/v2.1/...      the eSign REST server (and v2/)   (StandInRestApi.kt)
//   /api/v1/Telemetry      the telemetry server              (below)
//   /signing/...           the recipient signing page that the REST server's recipient views point at (below)
// Built on the JDK's com.sun.net.httpserver and Gson only.
package com.dalvoza.standin

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The stand-in server. A test sets it up, points the SDK at [address] and reads back what the SDK did:
 *
 * ```
 * val server = StandInServer().start()
 * val user = server.addUser("Test Sender", "sender@example.com")
 * val token = server.issueAccessToken(user.userId)          // the SDK logs in with it
 * val templateId = server.addTemplate(user.accounts[0].accountId, TemplateSpec("NDA",
 *     listOf(DocumentSpec("NDA", StandInPdf.pdf("Non-disclosure agreement"))),
 *     listOf(RoleSpec("Signer", tabs = listOf(TabSpec("signHere"))))))
 * // ... the SDK creates an envelope from the template and opens the recipient view ...
 * server.completeSigning(envelopeId, "1")                   // what the signing page would do
 * assertEquals("completed", server.envelope(envelopeId).status)
 * server.stop()
 * ```
 * Thread-safe: requests (served on daemon threads) and the methods below take one lock.
 */
class StandInServer {
    internal val lock = Any()
    internal val accounts = LinkedHashMap<String, AccountState>()
    internal val users = LinkedHashMap<String, UserState>()
    internal val accessTokens = HashMap<String, TokenState>()
    internal val refreshTokens = HashMap<String, String>() // token -> userId
    internal val authCodes = HashMap<String, AuthCodeState>()
    internal val templates = LinkedHashMap<String, TemplateState>()
    internal val envelopes = LinkedHashMap<String, EnvelopeState>()
    private val telemetry = mutableListOf<TelemetryEvent>()
    private val requestLog = mutableListOf<String>()

    private val accountServer = StandInAccountServer(this)
    private val restApi = StandInRestApi(this)
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The server's base address, "http://127.0.0.1:PORT" (no trailing slash), once started. */
    val address: String
        get() = "http://127.0.0.1:${(http ?: error("The stand-in server is not started")).address.port}"

    /** Starts listening on 127.0.0.1 on a free port. */
    @Synchronized
    fun start(): StandInServer = apply {
        check(http == null) { "The stand-in server is already started" }
        val pool = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            executor = pool
            createContext("/") { handle(it) }
            start()
        }
        executor = pool
    }

    @Synchronized
    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    // ---- accounts, users and tokens ----

    /** Adds an account with default settings (offline signing allowed) and a default consumer disclosure. */
    fun addAccount(name: String): StandInAccount = synchronized(lock) {
        val account = AccountState(newId(), name)
        accounts[account.accountId] = account
        account.info()
    }

    /** Adds a user who belongs to [accounts] (the first one is the default); by default a new account of their own. */
    fun addUser(
        name: String,
        email: String,
        password: String = "password",
        accounts: List<StandInAccount> = listOf(addAccount("$name's account"))
    ): StandInUser = synchronized(lock) {
        require(accounts.isNotEmpty()) { "A user needs an account" }
        require(accounts.all { it.accountId in this.accounts }) { "Unknown account in $accounts" }
        require(userByEmail(email) == null) { "A user with email $email exists already" }
        val user = UserState(newId(), name, email, password, accounts.map { it.accountId })
        users[user.userId] = user
        user.info()
    }

    /** Issues an access token (and a refresh token) for a user, as POST /oauth/token would. */
    fun issueTokens(userId: String, expiresInSeconds: Int = 28_800): StandInTokens = synchronized(lock) {
        user(userId)
        val tokens = StandInTokens("at-${newId()}", "rt-${newId()}", expiresInSeconds)
        accessTokens[tokens.accessToken] = TokenState(userId, System.currentTimeMillis() + expiresInSeconds * 1000L)
        refreshTokens[tokens.refreshToken] = userId
        tokens
    }

    /** An access token the server accepts for the user, to hand to the SDK's access-token login. */
    fun issueAccessToken(userId: String, expiresInSeconds: Int = 28_800): String =
        issueTokens(userId, expiresInSeconds).accessToken

    /** An authorization code for the OAuth web-screen flow (what the sign-in page appends to the redirect URI). */
    fun issueAuthCode(userId: String, redirectUri: String? = null): String = synchronized(lock) {
        user(userId)
        "code-${newId()}".also { authCodes[it] = AuthCodeState(userId, redirectUri) }
    }

    /** Makes an access token expired (the server then answers 401), or revokes a refresh token. */
    fun expireToken(token: String): Unit = synchronized(lock) {
        accessTokens[token]?.expiresAt = 0
        refreshTokens.remove(token)
    }

    // ---- account state ----

    fun accountSettings(accountId: String): Map<String, String> = synchronized(lock) { account(accountId).settings.toMap() }

    /** Changes account settings (AccountSettingsInformation field names, string values such as "true"). */
    fun updateAccountSettings(accountId: String, settings: Map<String, String>): Unit =
        synchronized(lock) { account(accountId).settings.putAll(settings) }

    /** Changes the account's consumer disclosure (ConsumerDisclosure field names). */
    fun updateConsumerDisclosure(accountId: String, fields: Map<String, String>): Unit =
        synchronized(lock) { account(accountId).disclosure.putAll(fields) }

    /** Adds an adopted signature (PNG images) to a user; returns its signatureId. */
    fun addUserSignature(
        userId: String,
        signaturePng: ByteArray = StandInPdf.png(),
        initialsPng: ByteArray = StandInPdf.png(40, 40),
        isDefault: Boolean = true
    ): String = synchronized(lock) {
        val user = user(userId)
        if (isDefault) user.signatures.forEach { it.isDefault = false }
        SignatureState(newId(), signaturePng, initialsPng, isDefault).also { user.signatures += it }.signatureId
    }

    // ---- templates and envelopes ----

    /** Loads a template into an account; returns its templateId. */
    fun addTemplate(accountId: String, template: TemplateSpec): String = synchronized(lock) {
        account(accountId)
        restApi.newTemplate(accountId, template).also { templates[it.templateId] = it }.templateId
    }

    /** Replaces a template's content, as an edit in the web app would; its lastModified moves on. */
    fun updateTemplate(templateId: String, template: TemplateSpec): Unit = synchronized(lock) {
        val old = templates[templateId] ?: throw IllegalArgumentException("No template $templateId")
        templates[templateId] = restApi.newTemplate(old.accountId, template, templateId)
    }

    /** The envelopes created through the REST API, oldest first. */
    fun envelopes(): List<EnvelopeInfo> = synchronized(lock) { envelopes.values.map { it.info() } }

    fun envelope(envelopeId: String): EnvelopeInfo = synchronized(lock) { envelopeState(envelopeId).info() }

    /**
     * Does what the signing page does when the recipient finishes: the recipient is completed, and the envelope too
     * once every signer is. Returns the URL the page then redirects to (the return URL of the last recipient view,
     * with event=signing_complete), or null if no recipient view was requested.
     */
    fun completeSigning(envelopeId: String, recipientId: String): String? = synchronized(lock) {
        val envelope = envelopeState(envelopeId)
        val recipient = recipientState(envelope, recipientId)
        restApi.complete(envelope, recipient)
        recipient.returnUrl?.let { withQuery(it, "event", "signing_complete") }
    }

    /** Does what the signing page does when the recipient declines: recipient and envelope are declined. */
    fun declineSigning(envelopeId: String, recipientId: String, reason: String = "Declined"): String? =
        synchronized(lock) {
            val envelope = envelopeState(envelopeId)
            val recipient = recipientState(envelope, recipientId)
            restApi.decline(envelope, recipient, reason)
            recipient.returnUrl?.let { withQuery(it, "event", "decline") }
        }

    // ---- what the SDK sent ----

    /** The telemetry events received, in order. */
    fun telemetryEvents(): List<TelemetryEvent> = synchronized(lock) { telemetry.toList() }

    /** Every request received, as "METHOD /path?query", in order. */
    fun requests(): List<String> = synchronized(lock) { requestLog.toList() }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val request = Request(exchange)
            synchronized(lock) {
                requestLog += "${request.method} ${exchange.requestURI}"
                route(request)
            }
        } catch (e: HttpError) {
            Response.json(e.body, e.status)
        } catch (e: Exception) {
            Response.json(jsonOf("errorCode" to "UNSPECIFIED_ERROR", "message" to e.toString()), 500)
        }
        try {
            exchange.send(response)
        } catch (e: IOException) {
            exchange.close() // the client went away
        }
    }

    private fun route(request: Request): Response = when (request.segments.firstOrNull()) {
        "oauth" -> accountServer.handle(request)
        "restapi" -> restApi.handle(request)
        "signing" -> signingPage(request)
        "api" -> if (request.method == "POST" && request.segments == listOf("api", "v1", "Telemetry")) {
            receiveTelemetry(request)
        } else throw notFound(request)
        else -> throw notFound(request)
    }

    internal fun notFound(request: Request) =
        restError(404, "RESOURCE_NOT_FOUND", "No such resource: ${request.method} /${request.segments.joinToString("/")}")

    /** POST /api/v1/Telemetry, `Authorization: kazmon <instrumentation key>`, body {"Events":[...]}. */
    private fun receiveTelemetry(request: Request): Response {
        val key = request.header("Authorization").orEmpty().let { if (it.startsWith("kazmon ")) it.substring(7).trim() else "" }
        if (key.isEmpty() || key == "null") throw restError(401, "UNAUTHORIZED", "Missing or invalid instrumentation key")
        val events = request.json().objects("Events")
        if (events.isEmpty()) throw restError(400, "INVALID_REQUEST_BODY", "No Events")
        for (event in events) {
            val context = event.obj("ClientContext") ?: JsonObject()
            val data = event.obj("Data")?.entrySet()
                ?.associate { (name, value) -> name to (if (value.isJsonPrimitive) value.asString else value.toString()) }
            telemetry += TelemetryEvent(
                key, event.str("EventCategory"), event.str("EventName"), event.str("EventType"), data.orEmpty(),
                event.str("AppVersion"), event.str("TraceToken"),
                context.str("Environment"), context.str("Site"), context.str("Application")
            )
        }
        return Response.empty(200)
    }

    /**
     * The recipient signing page: GET /signing/{envelopeId}/{recipientId}?returnUrl=... shows the envelope with
     * Finish, Decline and Cancel links; each acts and then redirects to returnUrl with ?event=signing_complete,
     * decline or cancel, which is what the SDK's signing screen watches for.
     */
    private fun signingPage(request: Request): Response {
        val s = request.segments
        if (request.method != "GET" || s.size !in 3..4) throw notFound(request)
        val envelope = envelopes[s[1]] ?: throw restError(404, "ENVELOPE_DOES_NOT_EXIST", "No envelope ${s[1]}")
        val recipient = envelope.recipients.firstOrNull { it.recipientId == s[2] }
            ?: throw restError(404, "UNKNOWN_ENVELOPE_RECIPIENT", "No recipient ${s[2]}")
        val returnUrl = request.query["returnUrl"] ?: recipient.returnUrl
        fun back(event: String): Response =
            returnUrl?.let { Response.redirect(withQuery(it, "event", event)) } ?: Response.html("<p>Done: $event</p>")
        return when (s.getOrNull(3)) {
            null -> {
                val link = { action: String -> "/signing/${envelope.envelopeId}/${recipient.recipientId}/$action" +
                    (returnUrl?.let { "?returnUrl=" + urlEncode(it) } ?: "") }
                Response.html(
                    "<!DOCTYPE html><html><head><title>Stand-in signing</title></head><body>" +
                        "<h1>${html(envelope.emailSubject.orEmpty())}</h1>" +
                        "<p>Signing as ${html(recipient.displayName.orEmpty())} (recipient ${recipient.recipientId}, " +
                        "${recipient.status}). Documents: ${html(envelope.documents.joinToString { it.name })}</p>" +
                        "<p><a id=\"finish\" href=\"${html(link("finish"))}\">Finish</a> " +
                        "<a id=\"decline\" href=\"${html(link("decline"))}\">Decline</a> " +
                        "<a id=\"cancel\" href=\"${html(link("cancel"))}\">Cancel</a></p></body></html>"
                )
            }
            "finish" -> { restApi.complete(envelope, recipient); back("signing_complete") }
            "decline" -> { restApi.decline(envelope, recipient, "Declined on the signing page"); back("decline") }
            "cancel" -> back("cancel")
            else -> throw notFound(request)
        }
    }

    // ---- lookups (under the lock) ----

    internal fun account(accountId: String) = accounts[accountId] ?: throw IllegalArgumentException("No account $accountId")
    internal fun user(userId: String) = users[userId] ?: throw IllegalArgumentException("No user $userId")
    internal fun userByEmail(email: String?) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** The user of a valid, unexpired access token. */
    internal fun userOfAccessToken(token: String): UserState? =
        accessTokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { users[it.userId] }

    private fun envelopeState(envelopeId: String) =
        envelopes[envelopeId] ?: throw IllegalArgumentException("No envelope $envelopeId")

    private fun recipientState(envelope: EnvelopeState, recipientId: String) =
        envelope.recipients.firstOrNull { it.recipientId == recipientId }
            ?: throw IllegalArgumentException("No recipient $recipientId in envelope ${envelope.envelopeId}")

    private fun AccountState.info() = StandInAccount(accountId, name)
    private fun UserState.info() = StandInUser(userId, name, email, password, accountIds.map { account(it).info() })

    private fun EnvelopeState.info() = EnvelopeInfo(
        envelopeId, accountId, senderUserId, templateId, status, emailSubject,
        documents.map { DocumentInfo(it.documentId, it.name, it.pages, it.pdf) },
        recipients.map { r ->
            val j = r.json
            RecipientInfo(
                r.recipientId, r.kind, j.str("roleName"),
                if (r.kind == RecipientKind.IN_PERSON_SIGNER) j.str("signerName") else j.str("name"),
                if (r.kind == RecipientKind.IN_PERSON_SIGNER) j.str("signerEmail") else j.str("email"),
                j.str("hostName"), j.str("hostEmail"), j.str("clientUserId"), r.routingOrder, r.status,
                j.str("declinedReason"), r.tabInfos(), r.signatureImage, r.initialsImage, r.photo
            )
        }
    )
}

// ---- the server's state (read and written under StandInServer.lock) ----

internal class AccountState(val accountId: String, val name: String) {
    /** The id the consumer disclosure and offline signing attributes carry. */
    val esignId: String = newId()
    val settings = linkedMapOf(
        "allowOfflineSigning" to "true",
        "recipientsCanSignOffline" to "true",
        "signerCanSignOnMobile" to "true",
        "inSessionEnabled" to "true",
        "senderCanSignInEachLocation" to "false",
        "signDateFormat" to "MM/dd/yyyy",
        "signTimeFormat" to "none",
        "signTimeShowAmPm" to "false"
    )
    val disclosure = linkedMapOf(
        "accountEsignId" to esignId,
        "companyName" to name,
        "companyPhone" to "555-0100",
        "enableEsign" to "true",
        "mustAgreeToEsign" to "true",
        "allowCDWithdraw" to "true",
        "useConsumerDisclosureWithinAccount" to "false",
        "withdrawByEmail" to "true",
        "withdrawEmail" to "withdraw@example.com",
        "changeEmail" to "change@example.com",
        "copyRequestEmail" to "copies@example.com",
        "copyCostPerPage" to "0.00",
        "copyFeeCollectionMethod" to "",
        "custom" to "false",
        "esignAgreement" to "<p>$name will send you documents to sign electronically. " +
            "Agree to receive and sign them this way.</p>",
        "esignText" to "I agree to use electronic records and signatures."
    )
}

internal class UserState(
    val userId: String,
    val name: String,
    val email: String,
    val password: String,
    val accountIds: List<String>
) {
    val created: Long = System.currentTimeMillis()
    /** What login_information hands out for the legacy X-DocuSign-Authentication header. */
    val apiPassword: String = "api-${newId()}"
    val signatures = mutableListOf<SignatureState>()
}

internal class SignatureState(
    val signatureId: String,
    val signature: ByteArray,
    val initials: ByteArray,
    var isDefault: Boolean
)
internal class TokenState(val userId: String, var expiresAt: Long)
internal class AuthCodeState(val userId: String, val redirectUri: String?)
internal class DocState(val documentId: String, val name: String, val pdf: ByteArray, val order: Int) {
    val pages = StandInPdf.pageCount(pdf)
}

/** A recipient of a template or an envelope: its REST JSON (with its tabs) plus what the JSON can't hold. */
internal class RecipientState(val kind: RecipientKind, val json: JsonObject) {
    var signatureImage: ByteArray? = null
    var initialsImage: ByteArray? = null
    var photo: ByteArray? = null
    /** The returnUrl of the last recipient view. */
    var returnUrl: String? = null

    val recipientId: String get() = json.str("recipientId").orEmpty()
    val routingOrder: Int get() = json.str("routingOrder")?.toIntOrNull() ?: 1
    var status: String
        get() = json.str("status") ?: "sent"
        set(value) = json.addProperty("status", value)
    val displayName: String? get() = json.str("name") ?: json.str("signerName")
    val tabs: JsonObject? get() = json.obj("tabs")

    /** Every tab object with the name of its list ("signHereTabs"...); a radio group counts as one tab. */
    fun allTabs(): List<Pair<String, JsonObject>> {
        val tabs = tabs ?: return emptyList()
        return tabs.entrySet().flatMap { (list, _) -> tabs.objects(list).map { list to it } }
    }

    fun tabInfos(): List<TabInfo> = allTabs().map { (list, tab) ->
        val type = if (list == "tabGroups") "tabGroup" else list.removeSuffix("Tabs")
        val selectedRadio = tab.objects("radios").firstOrNull { it.str("selected") == "true" }?.str("value")
        TabInfo(type, tab.str("tabId"), tab.str("tabLabel") ?: tab.str("groupName"),
            tab.str("value") ?: tab.str("selected") ?: selectedRadio)
    }
}

internal class TemplateState(
    val templateId: String,
    val accountId: String,
    val name: String,
    val description: String,
    val emailSubject: String,
    val emailBlurb: String,
    val documents: List<DocState>,
    val recipients: List<RecipientState>,
    val customFields: JsonObject
) {
    val lastModified: Long = System.currentTimeMillis()
}

internal class EnvelopeState(
    val envelopeId: String,
    val accountId: String,
    val senderUserId: String,
    val templateId: String?,
    var status: String,
    val emailSubject: String?,
    val emailBlurb: String?,
    val documents: List<DocState>,
    val recipients: List<RecipientState>,
    val customFields: JsonObject,
    /** The request's other envelope fields kept as sent (brandId, transactionId, envelopeIdStamping). */
    val extra: JsonObject
) {
    val created: Long = System.currentTimeMillis()
    var lastModified: Long = created
    var completed: Long? = null
    var declined: Long? = null
}

/** A stable user id for a recipient email that belongs to no user of the server. */
internal fun guestUserId(email: String?): String = UUID.nameUUIDFromBytes(email.orEmpty().lowercase().toByteArray()).toString()
