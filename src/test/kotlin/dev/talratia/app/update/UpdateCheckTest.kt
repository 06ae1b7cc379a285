/*
 * Tests the update check end to end against a local HTTPS server on 127.0.0.1. Each test fills the
 * path-to-response map, then runs one manual check through the update coordinator and asserts on
 * the state it settles in. The server and the checker's HTTP client share one SSL context built
 * from a freshly generated key store, so the client trusts exactly the server's key. A 302 entry
 * uses its body as the redirect target. A last test checks version ordering directly.
 */
package dev.talratia.app.update

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import dev.talratia.app.data.repository.HttpUpdateCheckService
import dev.talratia.app.domain.model.SemanticVersion
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

class UpdateCheckTest {
    /**
     * Holds the downloader's "updates" folder and is removed after each test.
     */
    private val dir = Files.createTempDirectory("snapper-update").toFile()
    /**
     * Maps a request path to a status and body. Tests write it before calling check, and the
     * server's handler reads it. A path with no entry answers 404 with an empty body.
     */
    private val bodies = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Bound to port 0 so the OS picks a free port. It is started during construction so that base
     * can read the real port.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // tls is the lazily built context in the companion object, so every test instance in the
        // JVM shares it.
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange ->
            val (status, body) = bodies[exchange.requestURI.path] ?: (404 to "")
            // For a 302 the body is the redirect target, sent as Location and never written as
            // content.
            if (status == 302) exchange.responseHeaders.add("Location", body)
            val bytes = body.toByteArray()
            // A length of -1 tells the server there is no body. Otherwise the length is the
            // encoded byte count, which can differ from the string length.
            exchange.sendResponseHeaders(status, if (status == 302) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(if (status == 302) ByteArray(0) else bytes) }
        }
        start()
    }
    private val base = "https://127.0.0.1:${server.address.port}"

    @AfterTest
    fun stop() {
        server.stop(0)
        dir.deleteRecursively()
    }

    /**
     * The checksum is 64 hex characters, "ab" repeated 32 times. schema defaults to the accepted
     * identifier, so a test can pass another one to have the manifest refused.
     */
    private fun manifest(version: String, url: String, schema: String = "dev.examplevendor.update-manifest.v1") =
        """{"schema":"$schema","updateAvailable":true,"release":{"version":"$version","artifact":{"url":"$url","sha256":"${"ab".repeat(32)}"}}}"""

    /** Runs one manual check through the coordinator as the app joins it, against [path] on the test server. */
    private fun check(path: String): UpdateState = runBlocking {
        // The client uses the same SSL context and follows redirects normally, so a 302 reaches
        // the service's own redirect handling rather than failing in TLS.
        val checker = HttpUpdateCheckService(
            currentVersion = "1.0.5",
            manifestUrl = base + path,
            client = HttpClient.newBuilder().sslContext(tls).followRedirects(HttpClient.Redirect.NORMAL).build(),
        )
        // coroutineScope returns only after every job the coordinator launched in it has finished,
        // so state is read after the check settles.
        coroutineScope {
            UpdateCoordinator(checker, UpdateDownloader(File(dir, "updates")), MacUpdateInstaller("1.0.5", 5, null), this)
                .also { it.check(manual = true) }
        }.state.value
    }

    @Test
    fun newerVersionIsOfferedForTheBrowserAndTheSameVersionIsUpToDate() {
        // 1.0.6 is newer than the installed 1.0.5, and the relative download path should come back
        // resolved against base.
        bodies["/api/inst/v1/apps/snapper/manifest"] = 200 to manifest("1.0.6", "/downloads/Snapper-1.0.6.dmg")
        val offered = check("/api/inst/v1/apps/snapper/manifest")
        // An offer exists, but the phase is BrowserOnly, with the message the test expects for
        // that case.
        assertEquals(UpdatePhase.BrowserOnly, offered.phase)
        assertEquals(SemanticVersion.parse("1.0.6"), offered.offer?.version)
        assertEquals(URI("$base/downloads/Snapper-1.0.6.dmg"), offered.offer?.downloadUrl)
        assertEquals("Автоустановка пока доступна только в macOS.", offered.message)

        // A manifest naming the installed version yields no offer and the Idle phase.
        bodies["/same"] = 200 to manifest("1.0.5", "/downloads/Snapper-1.0.5.dmg")
        val same = check("/same")
        assertEquals(UpdatePhase.Idle, same.phase)
        assertEquals(null, same.offer)
        assertEquals("Установлена последняя версия.", same.message)
    }

    @Test
    fun manifestsTheCodeMustRefuseFailWithTheirMessage() {
        bodies["/http"] = 200 to manifest("1.0.6", "http://127.0.0.1:${server.address.port}/Snapper.dmg")
        // A schema other than v1 is reported as a manifest without a version.
        bodies["/schema"] = 200 to manifest("1.0.6", "/Snapper.dmg", schema = "dev.examplevendor.update-manifest.v2")
        // The redirect stays on HTTPS and on this server, under the name localhost, which the
        // certificate covers. The check must still refuse it.
        bodies["/moved"] = 302 to "https://localhost:${server.address.port}/http"
        mapOf(
            "/http" to "download URL must use HTTPS",
            "/schema" to "Update manifest does not contain version",
            "/moved" to "Unexpected manifest redirect",
        ).forEach { (path, reason) ->
            val failed = check(path)
            // The path is the assertion message, so a failure names the manifest that caused it.
            assertEquals(UpdatePhase.Failed, failed.phase, path)
            assertEquals("Не удалось загрузить обновление: $reason", failed.message)
        }
    }

    @Test
    fun versionsCompareByNumberNotByText() {
        // 10 > 9 by number, although "1.0.10" sorts before "1.0.9" as text.
        assertTrue(SemanticVersion.parse("1.0.10") > SemanticVersion.parse("1.0.9"))
        // A pre-release ranks below its release, and numeric pre-release parts compare by number,
        // so beta.2 < beta.10.
        assertTrue(SemanticVersion.parse("1.1.0-beta.2") < SemanticVersion.parse("1.1.0"))
        assertTrue(SemanticVersion.parse("1.1.0-beta.2") < SemanticVersion.parse("1.1.0-beta.10"))
        assertEquals("1.0.10", SemanticVersion.parse("1.0.10").toString())
    }

    private companion object {
        /**
         * lazy makes keytool run once, when the first server is created. sslContext deletes the
         * temporary directory after loading the store.
         */
        val tls by lazy { sslContext(File(Files.createTempDirectory("snapper-tls").toFile(), "server.p12")) }

        /** A key for 127.0.0.1 and localhost made by the JDK's keytool; the same store serves and trusts it. */
        fun sslContext(store: File): SSLContext {
            // Uses the keytool of the running JDK, found through java.home.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "update", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", "changeit",
            ).redirectErrorStream(true).start()
            // On a nonzero exit the check fails with keytool's output as its message; stderr is
            // merged into that stream.
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            // The store is read into memory before its directory is deleted on the next line.
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            store.parentFile.deleteRecursively()
            // The same self-signed key store feeds the key managers, which give the server its
            // identity, and the trust managers, which let the client accept it.
            return SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
                    null,
                )
            }
        }
    }
}
