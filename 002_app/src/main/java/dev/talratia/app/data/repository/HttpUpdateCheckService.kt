/*
 * Fetches a JSON update manifest and decides whether a newer release than the running version is
 * offered. check() builds the manifest address with platform query parameters, downloads it with
 * timeouts, redirect following and a size cap, and checks that the final address uses an accepted
 * scheme. It then hands the bytes to evaluateManifest, which picks one of two manifest layouts by
 * the "schema" field. Both layouts end in updateOutcome, which parses the offered version,
 * validates the URLs and compares versions. Malformed or rejected input ends in an exception
 * rather than an outcome value.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.SemanticVersion
import dev.talratia.app.domain.model.UpdateCheckOutcome
import dev.talratia.app.domain.repository.UpdateCheckService
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * allowInsecureHttp governs every URL the class validates: the configured manifest, the
 * post-redirect address, the download and the release notes. The default client applies
 * REQUEST_TIMEOUT to connecting only; check() sets the same limit per request.
 */
class HttpUpdateCheckService(
    private val currentVersion: String,
    private val manifestUrl: String,
    private val allowInsecureHttp: Boolean = false,
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(REQUEST_TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
) : UpdateCheckService {
    override fun check(): UpdateCheckOutcome {
        // Parsed before any network work, so a malformed currentVersion fails without contacting
        // the server.
        val installedVersion = SemanticVersion.parse(currentVersion)
        val request = HttpRequest.newBuilder(updateManifestUri())
            .timeout(REQUEST_TIMEOUT)
            .header("User-Agent", "Snapper/$currentVersion")
            .GET()
            .build()
        // The body is streamed so it can be read under a byte cap instead of being buffered whole.
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        require(response.statusCode() in 200..299) { "Update server returned HTTP ${response.statusCode()}" }
        // response.uri() is the address after any redirects, so a redirect to a rejected scheme or
        // a hostless URL still fails here.
        validateUrl(response.uri().toString(), "redirected update manifest", allowInsecureHttp)
        // A declared oversize length is rejected before reading; without the header, readLimited
        // enforces the cap.
        response.headers().firstValueAsLong("Content-Length").ifPresent { length ->
            require(length <= MAX_MANIFEST_BYTES) { "Update manifest is larger than $MAX_MANIFEST_BYTES bytes" }
        }
        val manifestBytes = response.body().use { stream ->
            stream.readLimited(MAX_MANIFEST_BYTES)
        }
        // Passing the final address lets relative artifact URLs resolve against where the manifest
        // was actually served from.
        return evaluateManifest(
            installedVersion = installedVersion,
            manifest = manifestBytes,
            manifestUri = response.uri(),
        )
    }

    /**
     * Callers that already hold the bytes can omit manifestUri; it then defaults to the validated
     * configured URL.
     */
    internal fun evaluateManifest(
        installedVersion: SemanticVersion,
        manifest: ByteArray,
        manifestUri: URI = validateUrl(manifestUrl, "update manifest", allowInsecureHttp),
    ): UpdateCheckOutcome {
        val document = runCatching {
            // A body that is not a JSON object, or not JSON at all, is rethrown as a single
            // IllegalArgumentException.
            Json.parseToJsonElement(manifest.decodeToString()).jsonObject
        }.getOrElse { error -> throw IllegalArgumentException("Update manifest is invalid", error) }

        val schema = document["schema"]?.jsonPrimitive?.contentOrNull
        // A missing "schema" or any other value falls back to the flat layout with version and
        // download_url.
        return if (schema == INST_MANIFEST_SCHEMA) {
            evaluateInstallerManifest(installedVersion, document, manifestUri)
        } else {
            evaluateAppUpdateManifest(installedVersion, document)
        }
    }

    private fun evaluateAppUpdateManifest(
        installedVersion: SemanticVersion,
        manifest: JsonObject,
    ): UpdateCheckOutcome {
        val availableRaw = manifest["version"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Update manifest does not contain version")
        val downloadRaw = manifest["download_url"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Update manifest does not contain download_url")
        val notesRaw = manifest["release_notes_url"]?.jsonPrimitive?.contentOrNull
        return updateOutcome(installedVersion, availableRaw, downloadRaw, notesRaw)
    }

    private fun evaluateInstallerManifest(
        installedVersion: SemanticVersion,
        manifest: JsonObject,
        manifestUri: URI,
    ): UpdateCheckOutcome {
        // Only the content "true" or "false" is accepted, whether sent as a JSON boolean or a
        // string; anything else throws.
        val updateAvailable = manifest["updateAvailable"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
            ?: throw IllegalArgumentException("Installer manifest does not contain updateAvailable")
        // With false, the release and artifact fields are never read, so they may be absent.
        if (!updateAvailable) return UpdateCheckOutcome.UpToDate
        val release = manifest["release"]?.jsonObject
            ?: throw IllegalArgumentException("Installer manifest does not contain release")
        val artifact = release["artifact"]?.jsonObject
            ?: throw IllegalArgumentException("Installer manifest does not contain artifact")
        val availableRaw = release["version"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Installer manifest release does not contain version")
        val downloadRaw = artifact["url"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Installer manifest artifact does not contain url")
        val downloadUrl = manifestUri.resolve(downloadRaw).toString()
        // This layout carries no release notes URL.
        return updateOutcome(
            installedVersion = installedVersion,
            availableRaw = availableRaw,
            downloadRaw = downloadUrl,
            notesRaw = null,
        )
    }

    private fun updateOutcome(
        installedVersion: SemanticVersion,
        availableRaw: String,
        downloadRaw: String,
        notesRaw: String?,
    ): UpdateCheckOutcome {
        // The version and URLs are validated before the comparison, so a bad entry fails the check
        // even when no update would be reported.
        val available = SemanticVersion.parse(availableRaw)
        val downloadUrl = validateUrl(downloadRaw, "download", allowInsecureHttp)
        val releaseNotesUrl = notesRaw?.let { validateUrl(it, "release notes", allowInsecureHttp) }
        // Only a strictly newer version counts; an equal or older one reports UpToDate.
        return if (available > installedVersion) {
            UpdateCheckOutcome.Available(available, downloadUrl, releaseNotesUrl)
        } else {
            UpdateCheckOutcome.UpToDate
        }
    }

    private fun updateManifestUri(): URI {
        val baseUri = validateUrl(manifestUrl, "update manifest", allowInsecureHttp)
        val query = listOf(
            "currentVersion" to currentVersion,
            "os" to currentOperatingSystem(),
            "arch" to currentArchitecture(),
            "target" to currentTarget(),
        ).joinToString("&") { (name, value) ->
            "$name=${URLEncoder.encode(value, Charsets.UTF_8)}"
        }
        val separator = if (baseUri.rawQuery.isNullOrBlank()) "?" else "&"
        return URI("$baseUri$separator$query")
    }

    private fun currentOperatingSystem(): String =
        when {
            // Any name containing neither "mac" nor "win" is reported as linux.
            System.getProperty("os.name").contains("mac", ignoreCase = true) -> "macos"
            System.getProperty("os.name").contains("win", ignoreCase = true) -> "windows"
            else -> "linux"
        }

    /**
     * The common aliases are normalized; any other value passes through lowercased.
     */
    private fun currentArchitecture(): String =
        when (System.getProperty("os.arch").lowercase()) {
            "x86_64", "amd64" -> "x64"
            "aarch64", "arm64" -> "arm64"
            else -> System.getProperty("os.arch").lowercase()
        }

    /**
     * Windows always maps to the x86_64 triple, and every non-arm64 architecture on the other
     * systems maps to x86_64.
     */
    private fun currentTarget(): String =
        when (currentOperatingSystem()) {
            "macos" -> {
                if (currentArchitecture() == "arm64") {
                    "aarch64-apple-darwin"
                } else {
                    "x86_64-apple-darwin"
                }
            }
            "windows" -> "x86_64-pc-windows-msvc"
            else -> {
                if (currentArchitecture() == "arm64") {
                    "aarch64-unknown-linux-gnu"
                } else {
                    "x86_64-unknown-linux-gnu"
                }
            }
        }

    private fun validateUrl(value: String, label: String, allowHttp: Boolean = false): URI {
        val uri = runCatching { URI(value) }
            .getOrElse { error -> throw IllegalArgumentException("$label URL is invalid", error) }
        val acceptedScheme = uri.scheme == "https" || (allowHttp && uri.scheme == "http")
        require(acceptedScheme && !uri.host.isNullOrBlank()) {
            "$label URL must use ${if (allowHttp) "HTTP(S)" else "HTTPS"}"
        }
        return uri
    }

    // Reads one byte past the limit so an oversized body can be detected.
    private fun InputStream.readLimited(maxBytes: Long): ByteArray {
        // With a 65536 cap this asks for 65537 bytes; receiving that many proves the body is too
        // large.
        val bytes = readNBytes((maxBytes + 1L).toInt())
        require(bytes.size <= maxBytes) { "Update manifest is larger than $maxBytes bytes" }
        return bytes
    }

    private companion object {
        /**
         * Used both as the connect timeout and as the whole-request timeout.
         */
        val REQUEST_TIMEOUT: Duration = Duration.ofSeconds(10)
        const val INST_MANIFEST_SCHEMA = "dev.talratia.update-manifest.v1"

        /**
         * 65536 bytes, checked against both the declared Content-Length and the bytes actually
         * read.
         */
        const val MAX_MANIFEST_BYTES = 64 * 1024L
    }
}
