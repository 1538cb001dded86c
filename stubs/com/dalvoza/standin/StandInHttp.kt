// Stand-in servers for the example and the tests (not a real server): the HTTP plumbing that StandInServer's roles
// share: request and response, errors, JSON, form and multipart/form-data parsing, dates and ids.
package com.dalvoza.standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** Ends a request with [status] and a JSON [body]. */
internal class HttpError(val status: Int, val body: JsonObject) : RuntimeException(body.toString())

/** An error as the REST API reports it: {errorCode, message}. */
internal fun restError(status: Int, errorCode: String, message: String) =
    HttpError(status, jsonOf("errorCode" to errorCode, "message" to message))

/** An error as the OAuth endpoints report it: {error, error_description}. */
internal fun oauthError(status: Int, error: String, description: String) =
    HttpError(status, jsonOf("error" to error, "error_description" to description))

/** A JSON object of the non-null values (strings, numbers, booleans, JSON elements, lists and maps). */
internal fun jsonOf(vararg members: Pair<String, Any?>) = JsonObject().apply {
    for ((name, value) in members) if (value != null) add(name, value as? JsonElement ?: gson.toJsonTree(value))
}

/** A member as a string, or null when absent, JSON null or not a primitive. */
internal fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

internal fun JsonObject.objects(name: String): List<JsonObject> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

internal fun parseJsonObject(text: String): JsonObject = try {
    JsonParser.parseString(text).asJsonObject
} catch (e: RuntimeException) {
    throw restError(400, "INVALID_REQUEST_BODY", "The request body is not a JSON object: ${e.message}")
}

internal fun newId(): String = UUID.randomUUID().toString()

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** A time as the REST API writes it (UTC, milliseconds), which the SDK's date parser reads. */
internal fun isoTime(millis: Long): String = ISO.format(Instant.ofEpochMilli(millis))

internal fun urlEncode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8)

/** "a=1&b=x%20y" as a map; the same code reads query strings and form-encoded bodies. */
internal fun parseForm(text: String?): Map<String, String> =
    text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        val name = if (i < 0) it else it.substring(0, i)
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(if (i < 0) "" else it.substring(i + 1), Charsets.UTF_8)
    }

/** [url] with `name=value` appended to its query. */
internal fun withQuery(url: String, name: String, value: String) =
    url + (if ('?' in url) "&" else "?") + name + "=" + urlEncode(value)

internal fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal class Request(exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    /** The decoded path segments, e.g. ["restapi", "v2.1", "accounts", "<id>", "settings"]. */
    val segments: List<String> = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val headers = exchange.requestHeaders
    val body: ByteArray = exchange.requestBody.readBytes()
    val text: String get() = String(body, Charsets.UTF_8)

    fun header(name: String): String? = headers.getFirst(name)
    fun json(): JsonObject = parseJsonObject(text)
    fun form(): Map<String, String> = parseForm(text)
    fun isMultipart() = header("Content-Type").orEmpty().startsWith("multipart/", ignoreCase = true)
    fun multipart(): List<Part> = parseMultipart(header("Content-Type"), body)
}

internal class Response(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap()
) {
    companion object {
        fun json(element: JsonElement, status: Int = 200) =
            Response(status, gson.toJson(element).toByteArray(), "application/json; charset=utf-8")

        fun html(page: String, status: Int = 200) = Response(status, page.toByteArray(), "text/html; charset=utf-8")
        fun empty(status: Int = 200) = Response(status)
        fun redirect(location: String) = Response(302, headers = mapOf("Location" to location))
        fun pdf(bytes: ByteArray, fileName: String) = Response(
            200, bytes, "application/pdf",
            mapOf("Content-Disposition" to "file; filename=\"${fileName.replace("\"", "")}.pdf\"")
        )
    }
}

internal fun HttpExchange.send(response: Response) {
    response.contentType?.let { responseHeaders.set("Content-Type", it) }
    response.headers.forEach { (name, value) -> responseHeaders.set(name, value) }
    if (response.body.isEmpty()) {
        sendResponseHeaders(response.status, -1)
    } else {
        sendResponseHeaders(response.status, response.body.size.toLong())
        responseBody.write(response.body)
    }
    close()
}

/** A part of a multipart body: its headers (names in lower case), Content-Disposition parameters and bytes. */
internal class Part(val headers: Map<String, String>, val body: ByteArray) {
    private val disposition: Map<String, String> =
        Regex("([A-Za-z][\\w-]*)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))")
            .findAll(headers["content-disposition"].orEmpty())
            .associate { it.groupValues[1].lowercase() to (it.groups[2]?.value ?: it.groupValues[3]) }

    /** A Content-Disposition parameter, e.g. part["documentId"]; names are matched without case. */
    operator fun get(parameter: String): String? = disposition[parameter.lowercase()]
    val name: String? get() = this["name"]
    val text: String get() = String(body, Charsets.UTF_8)
}

/** Splits a multipart/form-data body (RFC 7578) into its parts. */
internal fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType.orEmpty())?.groupValues?.get(1)
        ?: throw restError(400, "INVALID_MULTI_PART_REQUEST", "The multipart request has no boundary")
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val crlf = "\r\n".toByteArray(Charsets.ISO_8859_1)
    fun bad(): Nothing = throw restError(400, "INVALID_MULTI_PART_REQUEST", "The multipart body is malformed")

    val parts = mutableListOf<Part>()
    var pos = indexOf(body, delimiter, 0).takeIf { it >= 0 } ?: bad()
    while (true) {
        pos += delimiter.size
        if (startsWith(body, "--".toByteArray(), pos)) return parts // closing delimiter
        if (!startsWith(body, crlf, pos)) bad()
        pos += 2
        val headerEnd: Int
        val contentStart: Int
        if (startsWith(body, crlf, pos)) { // no headers
            headerEnd = pos
            contentStart = pos + 2
        } else {
            headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos).takeIf { it >= 0 } ?: bad()
            contentStart = headerEnd + 4
        }
        val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8).lines().filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val next = indexOf(body, crlf + delimiter, contentStart).takeIf { it >= 0 } ?: bad()
        parts += Part(headers, body.copyOfRange(contentStart, next))
        pos = next + 2
    }
}

private fun startsWith(data: ByteArray, prefix: ByteArray, at: Int) =
    at + prefix.size <= data.size && prefix.indices.all { data[at + it] == prefix[it] }

private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
    for (i in from..data.size - target.size) if (startsWith(data, target, i)) return i
    return -1
}
