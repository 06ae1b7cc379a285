/*
 * Fetches a remote update manifest and turns it into an UpdateCheckOutcome by comparing the
 * offered version with the installed one. check() builds a manifest URI tagged with version and
 * platform parameters, and readManifest downloads it under status, redirect-host and size limits.
 * evaluateManifest then picks one of two manifest shapes by their schema field. On macOS, when an
 * installer-schema manifest from the expected path offers an update, a second resolve request
 * follows. resolveInstaller cross-checks its version and sha256 against the first manifest before
 * attaching a DMG installer. Platform strings are read from JVM system properties on every call.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.SemanticVersion
import dev.talratia.app.domain.model.UpdateCheckOutcome
import dev.talratia.app.domain.model.UpdateInstallerArtifact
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
 * The default client follows normal redirects and has a 10-second connect timeout.
 * allowInsecureHttp relaxes only the manifest, download and release-notes URL checks; the
 * installer URL in resolveInstaller must be HTTPS.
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
    /**
     * Failures from parsing, networking or any require call propagate to the caller; nothing is
     * caught here.
     */
    override fun check(): UpdateCheckOutcome {
        val installedVersion = SemanticVersion.parse(currentVersion)
        val manifestUri = updateManifestUri()
        val (manifest, effectiveUri) = readManifest(manifestUri)
        val outcome = evaluateManifest(installedVersion, manifest, effectiveUri)
        if (
            outcome !is UpdateCheckOutcome.Available ||
            currentOperatingSystem() != "macos"
        ) return outcome
        // On macOS an installer manifest is followed by a resolve request that pins the DMG artifact.
        val root = Json.parseToJsonElement(manifest.decodeToString()).jsonObject
        // The path must match in full, so a trailing slash or a different app segment skips the
        // resolve step and returns the offer without an installer.
        if (
            root["schema"]?.jsonPrimitive?.contentOrNull != INST_MANIFEST_SCHEMA ||
            !Regex("""/api/inst/v1/apps/snapper/manifest""").matches(manifestUri.path)
        ) return outcome

        // updateManifestUri always appends a query, so "/manifest?" is present when the path ends
        // in /manifest. For example, .../snapper/manifest?currentVersion=1.2.0&... becomes
        // .../snapper/resolve?currentVersion=1.2.0&..., keeping the same parameters.
        val resolveUri = URI(manifestUri.toString().replace("/manifest?", "/resolve?"))
        // The effective URI is discarded; relative installer URLs resolve against resolveUri,
        // whose host the redirect check has already matched.
        val (resolver, _) = readManifest(resolveUri)
        return resolveInstaller(outcome, manifest, resolver, resolveUri)
    }

    private fun readManifest(requestUri: URI): Pair<ByteArray, URI> {
        val request = HttpRequest.newBuilder(requestUri)
            .timeout(REQUEST_TIMEOUT)
            .header("User-Agent", "Snapper/$currentVersion")
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // use closes the stream even when one of the checks below throws.
        return response.body().use { input ->
            require(response.statusCode() in 200..299) {
                "Update server returned HTTP ${response.statusCode()}"
            }
            // Redirects may change scheme and path but must keep the original host; the port is
            // not compared here.
            validateUrl(response.uri().toString(), "redirected update manifest", allowInsecureHttp)
            require(response.uri().host == requestUri.host) { "Unexpected manifest redirect" }
            // The Content-Length check rejects early, but readLimited still enforces the cap when
            // the header is missing.
            response.headers().firstValueAsLong("Content-Length").ifPresent { length ->
                require(length <= MAX_MANIFEST_BYTES) { "Update manifest is too large" }
            }
            // The final URI is returned so that relative artifact URLs resolve against where the
            // manifest was actually served.
            readLimited(input, MAX_MANIFEST_BYTES) to response.uri()
        }
    }

    internal fun resolveInstaller(
        offer: UpdateCheckOutcome.Available,
        manifest: ByteArray,
        resolved: ByteArray,
        uri: URI,
    ): UpdateCheckOutcome.Available {
        val body = Json.parseToJsonElement(resolved.decodeToString()).jsonObject
        // selected_target must equal this machine's target string, for example
        // aarch64-apple-darwin on an arm64 Mac.
        require(
            body["schema"]?.jsonPrimitive?.contentOrNull == "dev.examplevendor.inst.resolve.v1" &&
                body["app"]?.jsonPrimitive?.contentOrNull == "snapper" &&
                body["selected_target"]?.jsonPrimitive?.contentOrNull == currentTarget(),
        ) { "Unexpected update target" }
        // This is an exact string match against the offered version's toString, so a textually
        // different spelling of the same version is rejected.
        require(
            body["version"]?.jsonPrimitive?.contentOrNull == offer.version.toString(),
        ) { "Update changed; retry checking" }
        val artifact = body.getValue("artifact").jsonObject
        require(artifact["format"]?.jsonPrimitive?.contentOrNull?.lowercase() == "dmg") {
            "Unsupported installer format"
        }

        val root = Json.parseToJsonElement(manifest.decodeToString()).jsonObject
        // getValue throws if release or artifact is missing. If sha256 is absent, expectedSha is
        // null and the digest check below fails.
        val expectedSha = root.getValue("release").jsonObject.getValue("artifact").jsonObject
            .get("sha256")?.jsonPrimitive?.contentOrNull
        val sha = artifact["sha256"]?.jsonPrimitive?.contentOrNull
        // The comparison ignores case, and the stored digest is lowercased.
        require(sha != null && sha.equals(expectedSha, ignoreCase = true)) {
            "Update digest changed; retry checking"
        }

        val downloadUrl = uri.resolve(artifact.getValue("url").jsonPrimitive.content)
        val validated = validateUrl(downloadUrl.toString(), "installer")
        // URI.port is -1 when no port is written, so an explicit :443 on one side and none on the
        // other counts as a different origin.
        require(
            validated.host == uri.host &&
                validated.port == uri.port &&
                validated.userInfo == null,
        ) { "Unexpected installer origin" }
        return offer.copy(
            installer = UpdateInstallerArtifact(
                url = validated,
                sha256 = sha.lowercase(),
            ),
        )
    }

    /**
     * The default manifestUri is the configured URL without the platform query; check() passes the
     * post-redirect URI instead. Any parse failure is rethrown as IllegalArgumentException.
     */
    internal fun evaluateManifest(
        installedVersion: SemanticVersion,
        manifest: ByteArray,
        manifestUri: URI = validateUrl(manifestUrl, "update manifest", allowInsecureHttp),
    ): UpdateCheckOutcome {
        val root = runCatching {
            Json.parseToJsonElement(manifest.decodeToString()).jsonObject
        }.getOrElse { error ->
            throw IllegalArgumentException("Update manifest is invalid", error)
        }
        return if (root["schema"]?.jsonPrimitive?.contentOrNull == INST_MANIFEST_SCHEMA) {
            evaluateInstallerManifest(installedVersion, root, manifestUri)
        } else {
            evaluateAppUpdateManifest(installedVersion, root)
        }
    }

    private fun evaluateAppUpdateManifest(
        installedVersion: SemanticVersion,
        manifest: JsonObject,
    ): UpdateCheckOutcome {
        val version = manifest["version"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Update manifest does not contain version")
        val downloadUrl = manifest["download_url"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Update manifest does not contain download_url")
        val releaseNotesUrl = manifest["release_notes_url"]?.jsonPrimitive?.contentOrNull
        return updateOutcome(installedVersion, version, downloadUrl, releaseNotesUrl)
    }

    private fun evaluateInstallerManifest(
        installedVersion: SemanticVersion,
        manifest: JsonObject,
        manifestUri: URI,
    ): UpdateCheckOutcome {
        // Only the text "true" or "false" is accepted, so "yes" or "TRUE" throws. When the value
        // is false, release is never read.
        val updateAvailable = manifest["updateAvailable"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
            ?: throw IllegalArgumentException("Installer manifest does not contain updateAvailable")
        if (!updateAvailable) return UpdateCheckOutcome.UpToDate
        val release = manifest["release"]?.jsonObject
            ?: throw IllegalArgumentException("Installer manifest does not contain release")
        val artifact = release["artifact"]?.jsonObject
            ?: throw IllegalArgumentException("Installer manifest does not contain artifact")
        val version = release["version"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Installer manifest release does not contain version")
        val relativeDownloadUrl = artifact["url"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Installer manifest artifact does not contain url")
        // Even with updateAvailable true, updateOutcome still compares versions and can return
        // UpToDate.
        return updateOutcome(installedVersion, version, manifestUri.resolve(relativeDownloadUrl).toString(), null)
    }

    private fun updateOutcome(
        installedVersion: SemanticVersion,
        versionValue: String,
        downloadUrlValue: String,
        releaseNotesUrlValue: String?,
    ): UpdateCheckOutcome {
        val version = SemanticVersion.parse(versionValue)
        // URLs are validated before the version comparison, so a bad URL throws even when the
        // result would be UpToDate.
        val downloadUrl = validateUrl(downloadUrlValue, "download", allowInsecureHttp)
        val releaseNotesUrl = releaseNotesUrlValue
            ?.let { validateUrl(it, "release notes", allowInsecureHttp) }

        // Only a strictly newer version is offered; an equal version counts as up to date.
        return if (version > installedVersion) {
            UpdateCheckOutcome.Available(
                version = version,
                downloadUrl = downloadUrl,
                releaseNotesUrl = releaseNotesUrl,
            )
        } else {
            UpdateCheckOutcome.UpToDate
        }
    }

    private fun updateManifestUri(): URI {
        val base = validateUrl(manifestUrl, "update manifest", allowInsecureHttp)
        // For example, currentVersion=1.2.0&os=macos&arch=arm64&target=aarch64-apple-darwin, with
        // each value URL-encoded.
        val query = listOf(
            "currentVersion" to currentVersion,
            "os" to currentOperatingSystem(),
            "arch" to currentArchitecture(),
            "target" to currentTarget(),
        ).joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, Charsets.UTF_8)}"
        }
        // If the configured URL already carries a query, the parameters are appended with &
        // instead of ?.
        val separator = if (base.rawQuery.isNullOrBlank()) "?" else "&"
        return URI("$base$separator$query")
    }

    /**
     * Any os.name containing neither "mac" nor "win" is reported as linux, including other Unix
     * systems.
     */
    private fun currentOperatingSystem(): String =
        when {
            System.getProperty("os.name").contains("mac", ignoreCase = true) -> "macos"
            System.getProperty("os.name").contains("win", ignoreCase = true) -> "windows"
            else -> "linux"
        }

    /**
     * Unrecognised architectures pass through lowercased, for example "ppc64le".
     */
    private fun currentArchitecture(): String =
        when (System.getProperty("os.arch").lowercase()) {
            "aarch64", "arm64" -> "arm64"
            "x86_64", "amd64" -> "x64"
            else -> System.getProperty("os.arch").lowercase()
        }

    /**
     * Windows always maps to the x86_64 target. On macOS and Linux, anything other than arm64 maps
     * to x86_64.
     */
    private fun currentTarget(): String =
        when (currentOperatingSystem()) {
            "macos" -> if (currentArchitecture() == "arm64") "aarch64-apple-darwin" else "x86_64-apple-darwin"
            "windows" -> "x86_64-pc-windows-msvc"
            else -> if (currentArchitecture() == "arm64") "aarch64-unknown-linux-gnu" else "x86_64-unknown-linux-gnu"
        }

    private fun validateUrl(
        value: String,
        label: String,
        allowHttp: Boolean = false,
    ): URI {
        // Parse errors are wrapped with the label so callers can see which URL failed.
        val uri = runCatching { URI(value) }
            .getOrElse { error -> throw IllegalArgumentException("$label URL is invalid", error) }
        require((uri.scheme == "https" || allowHttp && uri.scheme == "http") && !uri.host.isNullOrBlank()) {
            "$label URL must use ${if (allowHttp) "HTTP(S)" else "HTTPS"}"
        }
        return uri
    }

    private fun readLimited(input: InputStream, maxBytes: Long): ByteArray {
        // Reading one byte past the limit detects overflow: a 65536-byte body passes, while 65537
        // bytes read means the body is too large.
        val bytes = input.readNBytes((maxBytes + 1).toInt())
        require(bytes.size <= maxBytes) { "Update manifest is larger than $maxBytes bytes" }
        return bytes
    }

    private companion object {
        /**
         * 64 KiB, or 65536 bytes, applies to both the Content-Length check and the bytes actually
         * read.
         */
        const val MAX_MANIFEST_BYTES: Long = 64 * 1024
        val REQUEST_TIMEOUT = Duration.ofSeconds(10)
        const val INST_MANIFEST_SCHEMA = "dev.examplevendor.update-manifest.v1"
    }
}
