// Stand-in servers for the example and the tests (not a real server): the eSign REST server part of StandInServer
// (REST API v2.1 under /restapi/, and v2 for template documents), in memory. It answers the calls of the SDK's
// Retrofit interfaces (domain/rest/api: EnvelopeApi, EnvelopeDocumentsApi, EnvelopeSyncApi, TemplateDocumentsApi,
// UserSignatureApi) and of the eSign client stand-in (stubs/com/dalvoza/esign/api: AccountsApi, AuthenticationApi,
// EnvelopesApi, TemplatesApi), with the JSON of their models (Gson default field names):
//   GET  login_information                                      (legacy: X-DocuSign-Authentication credentials)
//   GET|PUT accounts/{a}/settings           GET accounts/{a}/consumer_disclosure
//   GET  accounts/{a}/users/{u}/signatures  GET accounts/{a}/users/{u}/signatures/{s}/{signature_image|initials_image}
//   GET  accounts/{a}/templates             GET accounts/{a}/templates/{t}
//   GET  accounts/{a}/templates/{t}/recipients/{r}/tabs         GET accounts/{a}/templates/{t}/documents/{d|combined}
//   POST accounts/{a}/envelopes  (multipart: "envelope" JSON from a template, or with document and image parts)
//   GET  accounts/{a}/envelopes/{e}         GET accounts/{a}/envelopes/{e}/documents/{d|combined}
//   PUT  accounts/{a}/envelopes/{e}/recipients?offline_signing=true  (multipart: "recipients" JSON and image parts)
//   GET  .../envelopes/{e}/recipients/{r}/tabs | signature | consumer_disclosure
//   PUT  .../envelopes/{e}/recipients/{r}/signature_image | initials_image   (PNG body)
//   POST .../envelopes/{e}/views/recipient  -> {url} of the signing page on this server
// Every call needs `Authorization: Bearer <token>` of a valid token, or legacy credentials, of a member of the account.
package com.dalvoza.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest

internal class StandInRestApi(private val server: StandInServer) {

    /** Called under the server's lock. */
    fun handle(request: Request): Response {
        val path = request.segments.drop(1) // after "restapi"
        if (path.firstOrNull() !in setOf("v2", "v2.1")) throw server.notFound(request)
        val route = path.drop(1)
        if (route == listOf("login_information") && request.method == "GET") return loginInformation(request)
        val user = authenticate(request)
        if (route.size < 2 || route[0] != "accounts") throw server.notFound(request)
        val account = server.accounts[route[1]]?.takeIf { it.accountId in user.accountIds }
            ?: throw restError(403, "USER_LACKS_MEMBERSHIP", "The user is not a member of account ${route[1]}")
        val p = route.drop(2)
        fun at(vararg pattern: String) =
            p.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }
        return when (request.method) {
            "GET" -> when {
                at("settings") -> Response.json(jsonOf(*account.settings.toList().toTypedArray()))
                at("consumer_disclosure") -> disclosure(account, request.query["langCode"])
                at("users", "*", "signatures") -> userSignatures(account, p[1], request.query["stamp_type"])
                at("users", "*", "signatures", "*", "*") -> userSignatureImage(account, p[1], p[3], p[4])
                at("templates") -> listTemplates(account, request.query)
                at("templates", "*") -> Response.json(templateJson(template(account, p[1]), includes(request)))
                at("templates", "*", "recipients", "*", "tabs") -> template(account, p[1]).let { t ->
                    val anchors = request.query["include_anchor_tab_locations"].equals("true", ignoreCase = true)
                    Response.json(tabsOf(recipient(t.recipients, p[3]), t.documents.takeIf { anchors }))
                }
                at("templates", "*", "documents", "*") -> template(account, p[1]).let { document(it.name, it.documents, p[3]) }
                at("envelopes", "*") -> Response.json(envelopeJson(envelope(account, p[1]), includes(request)))
                at("envelopes", "*", "documents", "*") ->
                    envelope(account, p[1]).let { document(it.emailSubject ?: "envelope", it.documents, p[3]) }
                at("envelopes", "*", "recipients", "*", "tabs") ->
                    Response.json(tabsOf(recipient(envelope(account, p[1]).recipients, p[3])))
                at("envelopes", "*", "recipients", "*", "signature") ->
                    recipientSignature(recipient(envelope(account, p[1]).recipients, p[3]))
                at("envelopes", "*", "recipients", "*", "consumer_disclosure") -> {
                    recipient(envelope(account, p[1]).recipients, p[3])
                    disclosure(account, request.query["langCode"])
                }
                else -> throw server.notFound(request)
            }
            "PUT" -> when {
                at("settings") -> {
                    for ((name, value) in request.json().entrySet()) {
                        if (value.isJsonPrimitive) account.settings[name] = value.asString
                    }
                    Response.empty(200)
                }
                at("envelopes", "*", "recipients") -> updateRecipientsSignedOffline(request, account, envelope(account, p[1]))
                at("envelopes", "*", "recipients", "*", "signature_image") ->
                    recipientImage(request, envelope(account, p[1]), p[3], initials = false)
                at("envelopes", "*", "recipients", "*", "initials_image") ->
                    recipientImage(request, envelope(account, p[1]), p[3], initials = true)
                else -> throw server.notFound(request)
            }
            "POST" -> when {
                at("envelopes") -> createEnvelope(request, account, user)
                at("envelopes", "*", "views", "recipient") -> recipientView(request, envelope(account, p[1]))
                else -> throw server.notFound(request)
            }
            else -> throw server.notFound(request)
        }
    }

    // ---- authentication ----

    private fun authenticate(request: Request): UserState {
        val authorization = request.header("Authorization")
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return server.userOfAccessToken(authorization.substring(7).trim())
                ?: throw restError(401, "USER_AUTHENTICATION_FAILED", "The access token is invalid or has expired")
        }
        return credentialsUser(request)
    }

    /**
     * The legacy header: <DocuSignCredentials><Username>email</Username><Password>password</Password>...; the
     * password may be the user's own or the apiPassword that login_information handed out. (The SDK also sends this
     * header with only an IntegratorKey on every call; without Username it authenticates nobody.)
     */
    private fun credentialsUser(request: Request): UserState {
        val header = request.header("X-DocuSign-Authentication").orEmpty()
        fun element(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(header)?.groupValues?.get(1)
            ?.removePrefix("<![CDATA[")?.removeSuffix("]]>")?.replace("]]]]><![CDATA[>", "]]>")
        val email = element("Username")
            ?: throw restError(401, "USER_AUTHENTICATION_FAILED", "No access token or credentials were supplied")
        val password = element("Password")
        return server.userByEmail(email)?.takeIf { password == it.password || password == it.apiPassword }
            ?: throw restError(401, "USER_AUTHENTICATION_FAILED", "One or both of Username and Password are invalid")
    }

    private fun loginInformation(request: Request): Response {
        val user = credentialsUser(request)
        return Response.json(
            jsonOf(
                "apiPassword" to (if (request.query["api_password"] == "true") user.apiPassword else null),
                "loginAccounts" to user.accountIds.mapIndexed { i, id ->
                    jsonOf(
                        "accountId" to id,
                        "accountIdGuid" to id,
                        "baseUrl" to "${server.address}/restapi/v2.1/accounts/$id",
                        "email" to user.email,
                        "isDefault" to (i == 0).toString(),
                        "name" to server.accounts.getValue(id).name,
                        "userId" to user.userId,
                        "userName" to user.name
                    )
                }
            )
        )
    }

    // ---- account ----

    private fun disclosure(account: AccountState, langCode: String?): Response =
        Response.json(jsonOf(*account.disclosure.toList().toTypedArray(), "languageCode" to (langCode ?: "en")))

    private fun member(account: AccountState, userId: String): UserState =
        server.users[userId]?.takeIf { account.accountId in it.accountIds }
            ?: throw restError(404, "USER_DOES_NOT_EXIST_IN_SYSTEM", "No user $userId in account ${account.accountId}")

    private fun userSignatures(account: AccountState, userId: String, stampType: String?): Response {
        val signatures = member(account, userId).signatures.takeIf { stampType == null || stampType == "signature" }.orEmpty()
        return Response.json(jsonOf("userSignatures" to signatures.map {
            jsonOf(
                "signatureId" to it.signatureId,
                "signatureName" to "Signature",
                "stampType" to "signature",
                "isDefault" to it.isDefault.toString(),
                "signature150ImageId" to "${it.signatureId}_signature",
                "initials150ImageId" to "${it.signatureId}_initials"
            )
        }))
    }

    private fun userSignatureImage(account: AccountState, userId: String, signatureId: String, imageType: String): Response {
        val signature = member(account, userId).signatures.firstOrNull { it.signatureId == signatureId }
            ?: throw restError(404, "SIGNATURE_NOT_FOUND", "No signature $signatureId")
        val image = when (imageType) {
            "signature_image" -> signature.signature
            "initials_image" -> signature.initials
            else -> throw restError(400, "INVALID_IMAGE_TYPE", "imageType must be signature_image or initials_image")
        }
        return Response(200, image, "image/png")
    }

    // ---- templates ----

    fun newTemplate(accountId: String, spec: TemplateSpec, templateId: String = newId()): TemplateState {
        require(spec.documents.isNotEmpty()) { "A template needs a document" }
        val documents = spec.documents.mapIndexed { i, d -> DocState(d.documentId ?: "${i + 1}", d.name, d.pdf, i + 1) }
        val recipients = spec.roles.mapIndexed { i, role ->
            val recipientId = "${i + 1}"
            val json = jsonOf("recipientId" to recipientId, "recipientIdGuid" to newId(), "roleName" to role.roleName,
                "routingOrder" to role.routingOrder.toString())
            json.add("note", role.note)
            if (role.kind == RecipientKind.IN_PERSON_SIGNER) {
                json.add("signerName", role.name)
                json.add("signerEmail", role.email)
                json.add("hostName", role.hostName)
                json.add("hostEmail", role.hostEmail)
            } else {
                json.add("name", role.name)
                json.add("email", role.email)
            }
            json.addProperty("status", "created")
            if (role.kind != RecipientKind.CARBON_COPY) {
                json.add("tabs", JsonObject().apply {
                    role.tabs.groupBy { if (it.type == "tabGroup") "tabGroups" else "${it.type}Tabs" }.forEach { (list, tabs) ->
                        add(list, JsonArray().apply { tabs.forEach { add(tabJson(it, recipientId)) } })
                    }
                })
            }
            RecipientState(role.kind, json)
        }
        val customFields = JsonObject().apply {
            val (lists, texts) = spec.customFields.withIndex().partition { it.value.listItems != null }
            fun field(i: Int, f: CustomFieldSpec) = jsonOf("fieldId" to "${i + 1}", "name" to f.name, "value" to f.value,
                "required" to f.required.toString(), "show" to f.show.toString(), "listItems" to f.listItems)
            add("listCustomFields", JsonArray().apply { lists.forEach { add(field(it.index, it.value)) } })
            add("textCustomFields", JsonArray().apply { texts.forEach { add(field(it.index, it.value)) } })
        }
        return TemplateState(templateId, accountId, spec.name, spec.description, spec.emailSubject, spec.emailBlurb,
            documents, recipients, customFields)
    }

    private fun JsonObject.add(name: String, value: String?) { if (value != null) addProperty(name, value) }

    private fun tabJson(tab: TabSpec, recipientId: String) = jsonOf(
        "tabId" to newId(),
        "recipientId" to recipientId,
        "documentId" to tab.documentId,
        "pageNumber" to tab.pageNumber.toString(),
        "xPosition" to tab.x.toString(),
        "yPosition" to tab.y.toString(),
        "tabLabel" to tab.label,
        "value" to tab.value
    ).apply { tab.fields.forEach { (name, value) -> if (value == null) remove(name) else add(name, gson.toJsonTree(value)) } }

    private fun template(account: AccountState, templateId: String): TemplateState =
        server.templates[templateId]?.takeIf { it.accountId == account.accountId }
            ?: throw restError(404, "TEMPLATE_ID_INVALID", "Invalid template ID: $templateId")

    /**
     * GET templates: search_text (in name, description and email subject), order_by name or modified, order asc or
     * desc, start_position and count are applied; template_ids is honoured; the other filters (folders, dates,
     * user_id...) are accepted and ignored, since the stand-in has neither folders nor sharing.
     */
    private fun listTemplates(account: AccountState, query: Map<String, String>): Response {
        val search = query["search_text"].orEmpty()
        val ids = query["template_ids"]?.split(',')?.map { it.trim() }?.toSet()
        var found = server.templates.values.filter { t ->
            t.accountId == account.accountId && (ids == null || t.templateId in ids) &&
                listOf(t.name, t.description, t.emailSubject).any { it.contains(search, ignoreCase = true) }
        }
        found = if (query["order_by"] == "modified") found.sortedBy { it.lastModified }
            else found.sortedBy { it.name.lowercase() }
        if (query["order"].equals("desc", ignoreCase = true)) found = found.reversed()
        val start = query["start_position"]?.toIntOrNull() ?: 0
        val count = query["count"]?.toIntOrNull() ?: 100
        if (start < 0 || count < 0) {
            throw restError(400, "INVALID_REQUEST_PARAMETER", "start_position and count must not be negative")
        }
        val page = found.drop(start).take(count)
        return Response.json(jsonOf(
            "resultSetSize" to page.size.toString(),
            "totalSetSize" to found.size.toString(),
            "startPosition" to start.toString(),
            "endPosition" to (start + page.size - 1).coerceAtLeast(0).toString(),
            "envelopeTemplates" to page.map { templateJson(it, emptySet(), summary = true) }
        ))
    }

    /** EnvelopeTemplate; recipients (with tabs if included) and custom fields come always, documents if included. */
    private fun templateJson(t: TemplateState, include: Set<String>, summary: Boolean = false) = jsonOf(
        "templateId" to t.templateId,
        "name" to t.name,
        "description" to t.description,
        "emailSubject" to t.emailSubject,
        "emailBlurb" to t.emailBlurb,
        "pageCount" to t.documents.sumOf { it.pages }.toString(),
        "lastModified" to isoTime(t.lastModified),
        "uri" to "/templates/${t.templateId}",
        "shared" to "false"
    ).apply {
        if (summary) return@apply
        add("recipients", recipientsJson(t.recipients, withTabs = "tabs" in include))
        add("customFields", t.customFields.deepCopy())
        if ("documents" in include) add("documents", gson.toJsonTree(t.documents.map {
            jsonOf("documentId" to it.documentId, "name" to it.name,
                "uri" to "/templates/${t.templateId}/documents/${it.documentId}",
                "pages" to it.pages.toString(), "order" to it.order.toString(), "display" to "inline")
        }))
    }

    // ---- envelopes ----

    private fun envelope(account: AccountState, envelopeId: String): EnvelopeState =
        server.envelopes[envelopeId]?.takeIf { it.accountId == account.accountId }
            ?: throw restError(404, "ENVELOPE_DOES_NOT_EXIST", "The envelope $envelopeId does not exist in this account")

    private fun recipient(recipients: List<RecipientState>, recipientId: String): RecipientState =
        recipients.firstOrNull { it.recipientId == recipientId }
            ?: throw restError(404, "INVALID_RECIPIENT_ID", "No recipient $recipientId")

    private fun includes(request: Request) = request.query["include"].orEmpty().split(',').map { it.trim() }.toSet()

    /**
     * POST envelopes. The "envelope" part is a TemplateEnvelopeRequest (templateId + templateRoles) or an
     * EnvelopeRequest whose documents come as file parts (Content-Disposition documentId="..."); image parts carry
     * tabId="..." (a signature or initials image of an offline signer) or recipientId="..." (a sign-with-photo JPEG).
     */
    private fun createEnvelope(request: Request, account: AccountState, user: UserState): Response {
        val parts = if (request.isMultipart()) request.multipart() else emptyList()
        val json = if (parts.isEmpty()) request.json()
            else parts.firstOrNull { it.name == "envelope" }?.let { parseJsonObject(it.text) }
                ?: throw restError(400, "INVALID_MULTI_PART_REQUEST", "The request has no part named \"envelope\"")
        val files = parts.filter { it.name != "envelope" }
        val draft = json.str("status").equals("created", ignoreCase = true)
        val envelopeId = newId()
        val extra = jsonOf("brandId" to json.str("brandId"), "transactionId" to json.str("transactionId"),
            "envelopeIdStamping" to (json.str("envelopeIdStamping") ?: "true"))
        val templateId = json.str("templateId")?.takeIf { it.isNotEmpty() }

        val envelope = if (templateId != null) {
            val template = template(account, templateId)
            val roles = json.objects("templateRoles")
            val recipients = template.recipients.map { t ->
                val r = RecipientState(t.kind, t.json.deepCopy())
                roles.firstOrNull { it.str("roleName").equals(r.json.str("roleName"), ignoreCase = true) }
                    ?.let { applyRole(r, it) }
                r.allTabs().forEach { (_, tab) -> tab.addProperty("tabId", newId()) } // envelope tabs get their own ids
                r
            }
            EnvelopeState(envelopeId, account.accountId, user.userId, templateId, if (draft) "created" else "sent",
                json.str("emailSubject")?.takeIf { it.isNotBlank() } ?: template.emailSubject,
                json.str("emailBlurb")?.takeIf { it.isNotBlank() } ?: template.emailBlurb,
                template.documents, recipients,
                json.obj("customFields")?.takeIf { hasFields(it) }?.deepCopy() ?: template.customFields.deepCopy(), extra)
        } else {
            val documents = json.objects("documents").mapIndexed { i, d ->
                val id = d.str("documentId") ?: "${i + 1}"
                val file = files.firstOrNull { it["documentId"] == id }
                    ?: throw restError(400, "DOCUMENT_DOES_NOT_EXIST", "No file part for document $id")
                DocState(id, d.str("name") ?: file["filename"]?.removeSuffix(".pdf") ?: "Document $id", file.body,
                    d.str("order")?.toIntOrNull() ?: (i + 1))
            }
            if (documents.isEmpty()) throw restError(400, "ENVELOPE_HAS_NO_DOCUMENTS", "The envelope has no documents")
            val recipientsJson = json.obj("recipients") ?: JsonObject()
            val recipients = RecipientKind.values().flatMap { kind ->
                recipientsJson.objects(kind.listName).map { RecipientState(kind, it.deepCopy()) }
            }
            EnvelopeState(envelopeId, account.accountId, user.userId, null, if (draft) "created" else "sent",
                json.str("emailSubject"), json.str("emailBlurb"), documents, recipients,
                json.obj("customFields")?.deepCopy() ?: JsonObject(), extra)
        }
        if (!draft && envelope.recipients.isEmpty()) {
            throw restError(400, "ENVELOPE_HAS_NO_RECIPIENTS", "An envelope to send needs recipients")
        }
        prepareRecipients(envelope, account, draft)
        files.filter { it["documentId"] == null }.forEach { attachImage(envelope, it) }
        updateEnvelopeStatus(envelope)
        server.envelopes[envelopeId] = envelope
        return Response.json(statusJson(envelope), 201)
    }

    private fun hasFields(customFields: JsonObject) =
        customFields.objects("listCustomFields").isNotEmpty() || customFields.objects("textCustomFields").isNotEmpty()

    /** Fills a template recipient from its TemplateRole: names, email, clientUserId, routing order, tab values. */
    private fun applyRole(r: RecipientState, role: JsonObject) {
        val j = r.json
        if (r.kind == RecipientKind.IN_PERSON_SIGNER) {
            role.str("name")?.let { j.addProperty("hostName", it) }
            role.str("email")?.let { j.addProperty("hostEmail", it) }
            role.str("inPersonSignerName")?.let { j.addProperty("signerName", it) }
        } else {
            role.str("name")?.let { j.addProperty("name", it) }
            role.str("email")?.let { j.addProperty("email", it) }
        }
        role.str("clientUserId")?.let { j.addProperty("clientUserId", it) }
        role.str("routingOrder")?.toIntOrNull()?.let { j.addProperty("routingOrder", it.toString()) }
        val tabs = r.allTabs()
        val roleTabs = RecipientState(r.kind, jsonOf("tabs" to (role.obj("tabs") ?: JsonObject()))).allTabs()
        for ((list, roleTab) in roleTabs) {
            val match = tabs.firstOrNull { (l, tab) ->
                l == list && (tab.str("tabId") == roleTab.str("tabId") ||
                    (!roleTab.str("tabLabel").isNullOrEmpty() && tab.str("tabLabel") == roleTab.str("tabLabel")))
            }?.second ?: continue
            copyValues(roleTab, match)
        }
    }

    /** Copies what a signer or sender fills in (value, selection) from one tab's JSON to another's. */
    private fun copyValues(from: JsonObject, to: JsonObject) {
        for (name in listOf("value", "selected", "listItems")) from.get(name)?.let { to.add(name, it.deepCopy()) }
        val radios = to.objects("radios")
        for (radio in from.objects("radios")) {
            radios.firstOrNull { it.str("tabId") == radio.str("tabId") || it.str("value") == radio.str("value") }
                ?.let { copyValues(radio, it) }
        }
    }

    /** What the server sets on every recipient of a new envelope: ids, statuses, user ids, offline signing data. */
    private fun prepareRecipients(envelope: EnvelopeState, account: AccountState, draft: Boolean) {
        envelope.recipients.forEachIndexed { i, r ->
            val j = r.json
            if (r.recipientId.isEmpty()) j.addProperty("recipientId", "${i + 1}")
            j.addProperty("recipientIdGuid", newId())
            j.addProperty("routingOrder", r.routingOrder.toString())
            val signedOffline = j.str("status")?.lowercase() in setOf("completed", "signed")
            r.status = when {
                signedOffline -> "completed"
                draft -> "created"
                else -> "sent"
            }
            if (signedOffline && j.str("signedDateTime") == null) j.addProperty("signedDateTime", isoTime(envelope.created))
            val isInPerson = r.kind == RecipientKind.IN_PERSON_SIGNER
            if (isInPerson) {
                // The host is the sender unless the request named one.
                val sender = server.users.getValue(envelope.senderUserId)
                if (j.str("hostEmail").isNullOrBlank()) j.addProperty("hostEmail", sender.email)
                if (j.str("hostName").isNullOrBlank()) j.addProperty("hostName", sender.name)
                if (j.str("signerName").isNullOrBlank()) {
                    throw restError(400, "IN_PERSON_SIGNER_NAME_CANNOT_BE_BLANK",
                        "In-person signer ${r.recipientId} has no signer name")
                }
            } else if (j.str("email").isNullOrBlank() || j.str("name").isNullOrBlank()) {
                throw restError(400, "INVALID_EMAIL_ADDRESS_FOR_RECIPIENT",
                    "Recipient ${r.recipientId} (${j.str("roleName").orEmpty()}) needs a name and an email")
            }
            val email = j.str(if (isInPerson) "hostEmail" else "email")
            j.addProperty("userId", server.userByEmail(email)?.userId ?: guestUserId(email))
            if (j.str("deliveryMethod") == null) j.addProperty("deliveryMethod", "email")
            if (r.kind == RecipientKind.CARBON_COPY) {
                j.remove("tabs")
                return@forEachIndexed
            }
            j.addProperty("canSignOffline", account.settings["recipientsCanSignOffline"] ?: "false")
            val offline = j.obj("offlineAttributes") ?: JsonObject().also { j.add("offlineAttributes", it) }
            if (offline.str("accountEsignId").isNullOrEmpty()) offline.addProperty("accountEsignId", account.esignId)
            if (offline.str("offlineSigningHash").isNullOrEmpty()) {
                offline.addProperty("offlineSigningHash", offlineSigningHash(envelope, r))
            }
            // Drop what isn't a tab (the SDK may send a null entry in radioGroupTabs); give every tab an id.
            val tabs = JsonObject()
            j.obj("tabs")?.entrySet()?.forEach { (list, value) ->
                if (value.isJsonArray) {
                    tabs.add(list, JsonArray().apply { value.asJsonArray.filter { it.isJsonObject }.forEach { add(it) } })
                }
            }
            j.add("tabs", tabs)
            r.allTabs().forEach { (_, tab) ->
                if (tab.str("tabId").isNullOrEmpty()) tab.addProperty("tabId", newId())
                tab.addProperty("recipientId", r.recipientId)
                tab.objects("radios").forEach { if (it.str("tabId").isNullOrEmpty()) it.addProperty("tabId", newId()) }
            }
            j.addProperty("totalTabCount", r.allTabs().size.toString())
        }
    }

    private fun offlineSigningHash(envelope: EnvelopeState, r: RecipientState): String =
        MessageDigest.getInstance("SHA-256").digest("${envelope.envelopeId}/${r.json.str("recipientIdGuid")}".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** An image part: tabId="..." is the signature or initials image of that tab's recipient; recipientId="..." a photo. */
    private fun attachImage(envelope: EnvelopeState, part: Part) {
        val tabId = part["tabId"]
        if (tabId != null) {
            for (r in envelope.recipients) {
                val list = r.allTabs().firstOrNull { it.second.str("tabId") == tabId }?.first ?: continue
                if (list == "initialHereTabs") r.initialsImage = part.body else r.signatureImage = part.body
                return
            }
            throw restError(400, "INVALID_TAB_ID", "No tab $tabId in envelope ${envelope.envelopeId}")
        }
        val recipientId = part["recipientId"]
            ?: throw restError(400, "INVALID_MULTI_PART_REQUEST", "A file part has neither documentId, tabId nor recipientId")
        recipient(envelope.recipients, recipientId).photo = part.body
    }

    /** An envelope whose signers (and in-person signers) have all completed is completed, and so are its copies. */
    private fun updateEnvelopeStatus(envelope: EnvelopeState) {
        if (envelope.status !in setOf("sent", "delivered")) return
        val signers = envelope.recipients.filter { it.kind != RecipientKind.CARBON_COPY }
        if (signers.isNotEmpty() && signers.all { it.status == "completed" }) {
            envelope.status = "completed"
            envelope.completed = System.currentTimeMillis()
            envelope.recipients.filter { it.kind == RecipientKind.CARBON_COPY }.forEach { it.status = "completed" }
        }
    }

    private fun statusJson(envelope: EnvelopeState) = jsonOf(
        "envelopeId" to envelope.envelopeId,
        "uri" to "/envelopes/${envelope.envelopeId}",
        "statusDateTime" to isoTime(envelope.lastModified),
        "status" to envelope.status
    )

    /** Envelope, with envelopeDocuments, recipients (tabs only if included) and customFields when included. */
    private fun envelopeJson(e: EnvelopeState, include: Set<String>): JsonObject {
        val sender = server.users.getValue(e.senderUserId)
        val account = server.accounts.getValue(e.accountId)
        val uri = "/envelopes/${e.envelopeId}"
        return jsonOf(
            "envelopeId" to e.envelopeId,
            "status" to e.status,
            "emailSubject" to e.emailSubject,
            "emailBlurb" to e.emailBlurb,
            "templateId" to e.templateId,
            "is21CFRPart11" to "false",
            "signerCanSignOnMobile" to account.settings["signerCanSignOnMobile"],
            "createdDateTime" to isoTime(e.created),
            "sentDateTime" to (if (e.status == "created") null else isoTime(e.created)),
            "completedDateTime" to e.completed?.let(::isoTime),
            "declinedDateTime" to e.declined?.let(::isoTime),
            "lastModifiedDateTime" to isoTime(e.lastModified),
            "statusChangedDateTime" to isoTime(e.lastModified),
            "envelopeUri" to uri,
            "documentsUri" to "$uri/documents",
            "recipientsUri" to "$uri/recipients",
            "sender" to jsonOf("userName" to sender.name, "email" to sender.email, "userId" to sender.userId)
        ).apply {
            e.extra.entrySet().forEach { (name, value) -> add(name, value.deepCopy()) }
            if ("documents" in include) add("envelopeDocuments", gson.toJsonTree(e.documents.map { d ->
                jsonOf("documentId" to d.documentId, "name" to d.name, "type" to "content",
                    "uri" to "$uri/documents/${d.documentId}", "order" to d.order.toString(), "display" to "inline",
                    "authoritativeCopy" to "false", "signerMustAcknowledge" to "no_interaction",
                    "pages" to (1..d.pages).map { jsonOf("pageId" to "${d.documentId}-$it", "sequence" to "$it",
                        "height" to "792", "width" to "612", "dpi" to "72") })
            }))
            if ("recipients" in include || "tabs" in include) add("recipients", recipientsJson(e.recipients, "tabs" in include))
            if ("custom_fields" in include) add("customFields", e.customFields.deepCopy())
        }
    }

    private fun recipientsJson(recipients: List<RecipientState>, withTabs: Boolean) = JsonObject().apply {
        for (kind in RecipientKind.values()) add(kind.listName, JsonArray().apply {
            for (r in recipients) if (r.kind == kind) add(r.json.deepCopy().apply { if (!withTabs) remove("tabs") })
        })
        addProperty("recipientCount", recipients.size.toString())
        recipients.filter { it.status !in setOf("completed", "declined") }.minOfOrNull { it.routingOrder }
            ?.let { addProperty("currentRoutingOrder", it.toString()) }
    }

    /** A recipient's tabs; with [anchorDocuments], an anchor tab is placed wherever its anchor text is in them. */
    private fun tabsOf(r: RecipientState, anchorDocuments: List<DocState>? = null): JsonObject {
        val tabs = r.tabs?.deepCopy() ?: JsonObject()
        if (anchorDocuments == null) return tabs
        for (list in tabs.keySet().toList()) {
            tabs.add(list, JsonArray().apply { tabs.objects(list).flatMap { anchored(it, anchorDocuments) }.forEach(::add) })
        }
        return tabs
    }

    /** A tab with an anchorString once at each place of that text in the documents (offsets added); others as they are. */
    private fun anchored(tab: JsonObject, documents: List<DocState>): List<JsonObject> {
        val anchor = tab.str("anchorString")?.takeIf { it.isNotEmpty() } ?: return listOf(tab)
        fun offset(name: String) = tab.str(name)?.toDoubleOrNull()?.toInt() ?: 0
        // Anchor text is found only in text drawn as "(...) Tj" strings, as StandInPdf.pdf writes
        // it. Each character is taken as 10 points wide, so "Sign" found at index 3 of a page
        // lands at x = 72 + 30 = 102, y = 72, before the anchorXOffset and anchorYOffset are
        // added. The real service finds anchor text in the documents' own text and places tabs by
        // their actual layout.
        return documents.flatMap { d ->
            StandInPdf.pageTexts(d.pdf).withIndex().flatMap { (page, text) ->
                Regex(Regex.escape(anchor)).findAll(text).map { found ->
                    val (x, y) = StandInPdf.textPosition(found.range.first)
                    tab.deepCopy().apply {
                        addProperty("documentId", d.documentId)
                        addProperty("pageNumber", "${page + 1}")
                        addProperty("xPosition", "${x + offset("anchorXOffset")}")
                        addProperty("yPosition", "${y + offset("anchorYOffset")}")
                    }
                }.toList()
            }
        }
    }

    /** A document's PDF; "combined" is the only document, or a generated PDF with a page per page of the documents. */
    private fun document(title: String, documents: List<DocState>, documentId: String): Response {
        if (documentId == "combined") {
            val only = documents.singleOrNull()
            if (only != null) return Response.pdf(only.pdf, title)
            // For several documents the combined PDF is generated here, one text page naming each
            // page of each document: a 2-page "A" and a 1-page "B" give 3 pages reading "A - page
            // 1 of 2", "A - page 2 of 2", "B - page 1 of 1". The real service instead joins the
            // documents' own pages into one PDF.
            val pages = documents.flatMap { d -> (1..d.pages).map { "${d.name} - page $it of ${d.pages}" } }
            return Response.pdf(StandInPdf.pdf(*pages.toTypedArray()), title)
        }
        val document = documents.firstOrNull { it.documentId == documentId }
            ?: throw restError(404, "DOCUMENT_DOES_NOT_EXIST", "No document $documentId")
        return Response.pdf(document.pdf, document.name)
    }

    private fun recipientSignature(r: RecipientState): Response {
        if (r.signatureImage == null && r.initialsImage == null) {
            throw restError(404, "SIGNATURE_NOT_FOUND", "Recipient ${r.recipientId} has no signature or initials image")
        }
        val id = r.json.str("recipientIdGuid")
        return Response.json(jsonOf(
            "signatureId" to id,
            "isDefault" to "true",
            "signature150ImageId" to r.signatureImage?.let { "${id}_signature" },
            "initials150ImageId" to r.initialsImage?.let { "${id}_initials" }
        ))
    }

    private fun recipientImage(request: Request, envelope: EnvelopeState, recipientId: String, initials: Boolean): Response {
        val r = recipient(envelope.recipients, recipientId)
        if (request.body.isEmpty()) throw restError(400, "INVALID_REQUEST_BODY", "The image is empty")
        if (initials) r.initialsImage = request.body else r.signatureImage = request.body
        envelope.lastModified = System.currentTimeMillis()
        return Response.empty(200)
    }

    /**
     * PUT envelopes/{e}/recipients?offline_signing=true: the "recipients" part holds the recipients signed offline
     * (with their offlineSigningHash and filled-in tabs), the other parts their images. Each one is checked and
     * completed; the answer has a result per recipient, with errorDetails only when it failed.
     */
    private fun updateRecipientsSignedOffline(request: Request, account: AccountState, envelope: EnvelopeState): Response {
        if (request.query["offline_signing"] != "true") {
            throw restError(400, "INVALID_REQUEST_PARAMETER", "Only offline_signing=true updates are supported")
        }
        if (envelope.status !in setOf("sent", "delivered")) {
            throw restError(400, "ENVELOPE_INVALID_STATUS", "The envelope is ${envelope.status}")
        }
        val parts = request.multipart()
        val json = parts.firstOrNull { it.name == "recipients" }?.let { parseJsonObject(it.text) }
            ?: throw restError(400, "INVALID_MULTI_PART_REQUEST", "The request has no part named \"recipients\"")
        val now = System.currentTimeMillis()
        val results = JsonArray()
        for (kind in RecipientKind.values()) for (sent in json.objects(kind.listName)) {
            val recipientId = sent.str("recipientId").orEmpty()
            val r = envelope.recipients.firstOrNull { it.recipientId == recipientId && it.kind == kind }
            val error = when {
                r == null -> "INVALID_RECIPIENT_ID" to "No ${kind.listName} recipient $recipientId"
                r.status !in setOf("sent", "delivered") -> "RECIPIENT_INVALID_STATUS" to "The recipient is ${r.status}"
                account.settings["recipientsCanSignOffline"] != "true" ->
                    "OFFLINE_SIGNING_NOT_ALLOWED" to "The account does not allow offline signing"
                hash(sent) != hash(r.json) ->
                    "INVALID_OFFLINE_SIGNING_HASH" to "The offlineSigningHash does not match the envelope's"
                else -> null
            }
            if (error != null || r == null) {
                results.add(jsonOf("recipientId" to recipientId,
                    "errorDetails" to jsonOf("errorCode" to error!!.first, "message" to error.second)))
                continue
            }
            val storedTabs = r.allTabs()
            RecipientState(kind, sent).allTabs().forEach { (list, tab) ->
                storedTabs.firstOrNull { it.first == list && it.second.str("tabId") == tab.str("tabId") }
                    ?.let { copyValues(tab, it.second) }
            }
            val offline = r.json.obj("offlineAttributes")
            sent.obj("offlineAttributes")?.entrySet()?.forEach { (name, value) -> offline?.add(name, value.deepCopy()) }
            r.status = "completed"
            r.json.addProperty("signedDateTime", sent.str("signedDateTime") ?: isoTime(now))
            results.add(jsonOf("recipientId" to recipientId))
        }
        parts.filter { it.name != "recipients" }.forEach { attachImage(envelope, it) }
        envelope.lastModified = now
        updateEnvelopeStatus(envelope)
        return Response.json(jsonOf("recipientUpdateResults" to results))
    }

    /**
     * POST views/recipient (RecipientViewRequest): the recipient (by recipientId, else by name and email) must match
     * the request's clientUserId, the envelope must be sent, delivered or completed, and the recipients before it in
     * routing order must be done. Answers {url} of this server's signing page and marks the recipient delivered.
     */
    private fun recipientView(request: Request, envelope: EnvelopeState): Response {
        val body = request.json()
        val returnUrl = body.str("returnUrl")?.takeIf { it.isNotEmpty() }
            ?: throw restError(400, "INVALID_REQUEST_PARAMETER", "returnUrl is required")
        val unknown = restError(400, "UNKNOWN_ENVELOPE_RECIPIENT",
            "The recipient you have identified is not a valid recipient of the specified envelope")
        fun same(a: String?, b: String?) = a.isNullOrBlank() || b.isNullOrBlank() || a.equals(b, ignoreCase = true)
        val r = envelope.recipients.firstOrNull { r ->
            val j = r.json
            body.str("recipientId")?.let { it == r.recipientId }
                ?: (same(body.str("userName"), j.str("name") ?: j.str("signerName")) &&
                    same(body.str("email"), j.str("email") ?: j.str("hostEmail")))
        } ?: throw unknown
        if (r.json.str("clientUserId").orEmpty() != body.str("clientUserId").orEmpty()) throw unknown
        if (envelope.status !in setOf("sent", "delivered", "completed")) {
            throw restError(400, "ENVELOPE_INVALID_STATUS", "The envelope is ${envelope.status}")
        }
        if (r.status in setOf("sent", "delivered") && notInSequence(envelope, r)) {
            throw restError(400, "RECIPIENT_NOT_IN_SEQUENCE", "The recipient's turn to sign has not come yet")
        }
        r.returnUrl = returnUrl
        if (r.status == "sent") {
            r.status = "delivered"
            r.json.addProperty("deliveredDateTime", isoTime(System.currentTimeMillis()))
        }
        val url = "${server.address}/signing/${envelope.envelopeId}/${r.recipientId}?returnUrl=${urlEncode(returnUrl)}"
        return Response.json(jsonOf("url" to url), 201)
    }

    private fun hash(recipient: JsonObject) = recipient.obj("offlineAttributes")?.str("offlineSigningHash")

    private fun notInSequence(envelope: EnvelopeState, r: RecipientState) = envelope.recipients.any {
        it.kind != RecipientKind.CARBON_COPY && it.routingOrder < r.routingOrder && it.status != "completed"
    }

    // ---- what the signing page does (also StandInServer.completeSigning / declineSigning) ----

    fun complete(envelope: EnvelopeState, r: RecipientState) {
        check(envelope.status in setOf("sent", "delivered")) { "The envelope is ${envelope.status}" }
        check(r.kind != RecipientKind.CARBON_COPY) { "A carbon copy recipient does not sign" }
        check(r.status in setOf("sent", "delivered")) { "Recipient ${r.recipientId} is ${r.status}" }
        check(!notInSequence(envelope, r)) { "Recipient ${r.recipientId} is not next in routing order" }
        val now = System.currentTimeMillis()
        r.status = "completed"
        if (r.json.str("deliveredDateTime") == null) r.json.addProperty("deliveredDateTime", isoTime(now))
        r.json.addProperty("signedDateTime", isoTime(now))
        envelope.lastModified = now
        updateEnvelopeStatus(envelope)
    }

    fun decline(envelope: EnvelopeState, r: RecipientState, reason: String) {
        check(envelope.status in setOf("sent", "delivered")) { "The envelope is ${envelope.status}" }
        check(r.status in setOf("sent", "delivered")) { "Recipient ${r.recipientId} is ${r.status}" }
        val now = System.currentTimeMillis()
        r.status = "declined"
        r.json.addProperty("declinedDateTime", isoTime(now))
        r.json.addProperty("declinedReason", reason)
        envelope.status = "declined"
        envelope.declined = now
        envelope.lastModified = now
    }
}
