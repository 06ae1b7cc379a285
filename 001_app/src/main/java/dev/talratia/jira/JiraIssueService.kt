/*
 * Talks to Jira Cloud over java.net.http. Every call goes through send, which builds the gateway
 * address from the settings' cloud id, adds the bearer token and a JSON Accept header, and turns
 * the answer into JSON with jsonOrThrow. The public methods wrap all of this in runCatching, so
 * HTTP errors, missing fields and I/O failures come back as a failed Result rather than as thrown
 * exceptions. createIssue uses documentOf for the description and issueUrl for the browse link,
 * while attachFiles builds its multipart body by hand. jsonOrThrow and string are also used by the
 * OAuth code in this package.
 */
package dev.talratia.jira

import dev.talratia.jira.domain.model.JiraSettings
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

data class JiraUser(val accountId: String, val displayName: String)

data class JiraIssue(val key: String, val url: String?)

/**
 * Jira Cloud REST API v3 with an OAuth access token: requests go through the API gateway at
 * [apiUrl] to `/ex/jira/<cloud id>/rest/api/3`, while people browse issues on the site itself.
 */
class JiraIssueService(
    private val apiUrl: String = "https://api.atlassian.com",
    private val http: HttpClient = HttpClient.newHttpClient(),
) {
    /**
     * Fetches the token owner's profile; if accountId or displayName is missing, the Result fails.
     */
    fun testConnection(settings: JiraSettings): Result<JiraUser> = runCatching {
        val user = send(settings, "/myself", HttpRequest.newBuilder().GET()).jsonObject
        JiraUser(
            accountId = user.string("accountId"),
            displayName = user.string("displayName"),
        )
    }

    fun createIssue(settings: JiraSettings, draft: JiraIssueDraft): Result<JiraIssue> = runCatching {
        val body = buildJsonObject {
            putJsonObject("fields") {
                putJsonObject("project") { put("key", draft.projectKey) }
                put("summary", draft.summary)
                put("description", documentOf(draft.description))
                putJsonObject("issuetype") { put("name", draft.issueType) }
            }
        }
        val created = send(
            settings,
            "/issue",
            HttpRequest.newBuilder()
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())),
        ).jsonObject
        // The answer holds the new key. The browse link is null when no site address is set.
        val key = created.string("key")
        JiraIssue(key = key, url = issueUrl(settings, key))
    }

    /** Uploads every file in one multipart request; gives the number of attachments Jira stored. */
    fun attachFiles(settings: JiraSettings, payload: JiraAttachmentPayload): Result<Int> = runCatching {
        val boundary = "snapper-" + UUID.randomUUID()
        val body = ByteArrayOutputStream()
        payload.files.forEach { file ->
            val name = file.name.replace("\"", "%22")
            // When the platform cannot guess a content type, the part is sent as generic binary.
            val type = Files.probeContentType(file.toPath()) ?: "application/octet-stream"
            body.write(
                ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
                    "Content-Type: $type\r\n\r\n").toByteArray(),
            )
            // Each whole file is read into memory, and the full body is built before anything is
            // sent.
            body.write(file.readBytes())
            body.write("\r\n".toByteArray())
        }
        // The closing boundary ends the body; with an empty file list, the body is only this line.
        body.write("--$boundary--\r\n".toByteArray())
        // The trimmed key is URL-encoded so that it forms a single path segment.
        val issueKey = URLEncoder.encode(payload.issueKey.trim(), Charsets.UTF_8)
        // Jira answers with an array of the stored attachments, and its length is the result.
        send(
            settings,
            "/issue/$issueKey/attachments",
            HttpRequest.newBuilder()
                .header("Content-Type", "multipart/form-data; boundary=$boundary")
                // Jira refuses uploads without this header (its XSRF check).
                .header("X-Atlassian-Token", "no-check")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())),
        ).jsonArray.size
    }

    /**
     * Example: a site with surrounding spaces and a trailing slash, plus the key " ABC-1", gives
     * <site>/browse/ABC-1. A blank site gives null.
     */
    fun issueUrl(settings: JiraSettings, issueKey: String): String? =
        settings.baseUrl.trim().trimEnd('/').takeIf(String::isNotEmpty)?.let { site -> "$site/browse/${issueKey.trim()}" }

    private fun send(settings: JiraSettings, path: String, request: HttpRequest.Builder): JsonElement {
        // Example: the path /issue becomes <apiUrl>/ex/jira/<cloud id>/rest/api/3/issue. Only
        // trailing slashes of apiUrl are removed, so every path must begin with a slash.
        val uri = URI.create("${apiUrl.trimEnd('/')}/ex/jira/${settings.cloudId}/rest/api/3$path")
        // Blocks the calling thread until the whole body has been read as a string.
        val response = http.send(
            request.uri(uri)
                .header("Authorization", "Bearer ${settings.accessToken}")
                .header("Accept", "application/json")
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        return response.jsonOrThrow()
    }

    // Atlassian Document Format: one paragraph per non-empty line.
    private fun documentOf(text: String): JsonObject = buildJsonObject {
        put("type", "doc")
        put("version", 1)
        putJsonArray("content") {
            // Blank lines are dropped and the rest are kept untrimmed: "a", an empty line, then "
            // b" give two paragraphs, "a" and " b". Empty text gives a doc with no content.
            text.lines().filter(String::isNotBlank).forEach { line ->
                addJsonObject {
                    put("type", "paragraph")
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", "text")
                            put("text", line)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The body of a 2xx answer as JSON; otherwise an IOException naming [host] with the messages of Jira's error
 * body (`errorMessages` and `errors`), or of a gateway or broker error (`message`,
 * `error_description`, `error`).
 */
internal fun HttpResponse<String>.jsonOrThrow(host: String = "Jira"): JsonElement {
    // Any 2xx answer is parsed as JSON; a success body that is not JSON throws from the parser
    // instead.
    if (statusCode() in 200..299) return Json.parseToJsonElement(body())
    // If the error body is not JSON or has none of the known fields, this list ends up empty. The
    // raw body is then shown, or a fixed placeholder when the body is blank.
    val messages = runCatching {
        val error = Json.parseToJsonElement(body()).jsonObject
        // Each errorMessages entry becomes one line as it is, and each entry of errors becomes one
        // "field: message" line.
        val listed = (error["errorMessages"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content } +
            (error["errors"] as? JsonObject).orEmpty().map { (field, message) -> "$field: ${message.jsonPrimitive.content}" }
        // The gateway and broker fields are tried only when both of Jira's lists are empty: first
        // message, then error_description, then error.
        listed.ifEmpty {
            listOfNotNull(
                (error["message"] ?: error["error_description"] ?: error["error"])?.jsonPrimitive?.content,
            )
        }
    }.getOrNull().orEmpty().ifEmpty { listOf(body().ifBlank { "без текста" }) }
    // Example: a 400 with errorMessages [X] and errors {summary: required} gives "X; summary:
    // required" after the status code.
    throw IOException("$host ответил HTTP ${statusCode()}: ${messages.joinToString("; ")}")
}

/**
 * A missing field becomes an IOException naming it, so callers inside runCatching report it just
 * like a failed request.
 */
internal fun JsonObject.string(name: String): String =
    this[name]?.jsonPrimitive?.content ?: throw IOException("В ответе Jira нет поля $name")
