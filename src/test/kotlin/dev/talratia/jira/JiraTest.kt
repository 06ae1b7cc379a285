/*
 * Tests the Jira integration: settings stored per project, OAuth connection through a broker
 * served by a separate helper JVM, and issue creation and attachment. It also checks error
 * messages, the Koin wiring, and a gate that refuses every action in this build. The helper starts
 * only when standInUrl is first read, and it prints its port on the first line of stdout. stop
 * destroys the helper and deletes the settings folder. connect runs the whole authorization,
 * following the redirect chain as a browser would.
 */
package dev.talratia.jira

import com.sun.net.httpserver.HttpServer
import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.data.repository.BuildConfigFeatureFlagRepository
import dev.talratia.app.domain.repository.DesktopDialogService
import dev.talratia.app.ui.main.JiraCoordinator
import dev.talratia.app.ui.main.JiraEvidenceSnapshot
import dev.talratia.app.ui.main.JiraEvidenceSource
import dev.talratia.app.ui.main.JiraField
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.usecase.GetJiraSettingsUseCase
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.dsl.koinApplication

class JiraTest {
    private val dir = Files.createTempDirectory("snapper-jira").toFile()
    /**
     * Settings are saved to and loaded from dir.
     */
    private val store = JiraSettingsStore(dir)
    private val save = SaveJiraSettingsUseCase(store)
    private val site = "https://snapper-team.example"

    // The site and broker stand-in, started when a test needs it, on a port it picks on 127.0.0.1.
    private val standIn = lazy {
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", "stubs/target/classes",
            "dev.talratia.stubs.JiraServer", "0", "Ann Tester",
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    }
    /**
     * Blocks until the helper prints its port on its first stdout line.
     */
    private val standInUrl by lazy { "http://127.0.0.1:" + standIn.value.inputStream.bufferedReader().readLine() }

    @AfterTest
    fun stop() {
        // Destroys the helper, then waits up to 5 seconds for it to exit.
        if (standIn.isInitialized()) standIn.value.run { destroy(); waitFor(5, TimeUnit.SECONDS) }
        dir.deleteRecursively()
    }

    private fun connect(projectId: String): JiraSettings {
        val oauth = JiraOAuthService(standInUrl, save)
        // Starts from the project's stored settings with project key SNAP. use closes the
        // authorization once the wait returns or throws.
        return oauth.startAuthorization(site, store.load(projectId).copy(projectKey = "SNAP")).getOrThrow().use { authorization ->
            // The browser's visit: the broker sends it back to the loopback listener with a code.
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(HttpRequest.newBuilder(authorization.authorizationUrl).build(), HttpResponse.BodyHandlers.discarding())
            // Returns the saved connection once the listener has the code; getOrThrow turns a
            // failure into an exception.
            oauth.awaitAuthorization(authorization).getOrThrow()
        }
    }

    @Test
    fun gateRefusesWithProMessageAndSendsNothing() = runBlocking {
        val requests = AtomicInteger()
        // A loopback server that counts every request and answers 500, so any request that reaches
        // it shows up in the count.
        val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        site.createContext("/") { requests.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        site.start()
        // The stored settings look complete, so the refusal can only come from the gate.
        save(JiraSettings("workspace", "https://x.example", "cloud", "token", projectKey = "SNAP"))
        val touched = AtomicInteger()
        // Each dialog or evidence call that would gather data increments touched.
        val dialogs = object : DesktopDialogService {
            override fun pickImage(): File? = null
            override fun pickReferenceImage(): File? = null
            override fun pickDocumentDestination(): File? = null
            override fun pickAttachments(): List<File> = emptyList<File>().also { touched.incrementAndGet() }
            override fun pickColor(current: java.awt.Color): java.awt.Color? = null
        }
        val evidence = object : JiraEvidenceSource {
            override suspend fun capture() =
                JiraEvidenceSnapshot("w", null, null, null, 0, null).also { touched.incrementAndGet() }
        }
        val coordinator = JiraCoordinator(
            JiraIssueService("http://127.0.0.1:${site.address.port}"),
            GetJiraSettingsUseCase(store) { "workspace" },
            BuildConfigFeatureFlagRepository(),
            dialogs,
            evidence,
            AppDispatchers(),
        ) { "workspace" }
        coordinator.updateField(JiraField.Summary, "Crash on start")
        coordinator.updateField(JiraField.ExistingIssueKey, "SNAP-1")
        coordinator.pickAttachments()
        // Every action is attempted; none may reach the server or touch the dialogs.
        coordinator.createIssueWithAttachments()
        coordinator.attachToExistingIssue()
        site.stop(0)
        val state = coordinator.state.value
        assertFalse(state.enabled)
        assertEquals("Jira доступна в Pro", state.message)
        assertTrue(state.isError)
        // The request count and the touch count must add up to zero.
        assertEquals(0, requests.get() + touched.get())
    }

    @Test
    fun oauthThroughBrokerConnectsTheProjectAndDisconnectForgetsIt() {
        val connected = connect("p1")
        assertTrue(connected.isConnected)
        assertEquals(listOf(site, "Ann Tester", "SNAP"), listOf(connected.baseUrl, connected.accountName, connected.projectKey))
        assertTrue(connected.cloudId.isNotBlank() && connected.refreshToken.isNotBlank())
        // The current project is p2, so get() with no argument reads p2, which was never
        // connected.
        val get = GetJiraSettingsUseCase(store) { "p2" }
        assertEquals(connected, get("p1"))
        assertFalse(get().isConnected)

        JiraOAuthService(standInUrl, save).disconnect(connected)
        val after = get("p1")
        assertFalse(after.isConnected)
        // The base URL and project key survive the disconnect, while the account name is cleared.
        assertEquals(listOf(site, "SNAP", ""), listOf(after.baseUrl, after.projectKey, after.accountName))
        // The connection is another one, so issues sent through the old one no longer match.
        assertTrue(after.identityRevision > connected.identityRevision)
    }

    @Test
    fun serviceTestsConnectionCreatesIssueAndAttachesImage() {
        val settings = connect("p1")
        val service = JiraIssueService(standInUrl)
        assertEquals("Ann Tester", service.testConnection(settings).getOrThrow().displayName)
        val issue = service.createIssue(settings, JiraIssueDraft("SNAP", "Crash", "Steps\n\nSnapper evidence:", "Bug")).getOrThrow()
        assertEquals("SNAP-1", issue.key)
        // The issue URL is the site, then /browse/, then the key.
        assertEquals("$site/browse/SNAP-1", issue.url)
        val image = File(dir, "evidence.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", it) }
        // The result counts the attached files, here one.
        assertEquals(1, service.attachFiles(settings, JiraAttachmentPayload(issue.key, listOf(image))).getOrThrow())
    }

    @Test
    fun siteErrorsComeBackAsTheirMessages() {
        val settings = connect("p1")
        val service = JiraIssueService(standInUrl)
        // A stale token yields a 401 message.
        val badToken = service.testConnection(settings.copy(accessToken = "stale")).exceptionOrNull()?.message.orEmpty()
        assertTrue("401" in badToken && "not valid" in badToken, badToken)
        // A blank summary yields a 400 message that names the summary field.
        val blank = service.createIssue(settings, JiraIssueDraft("SNAP", " ", "", "Task")).exceptionOrNull()?.message.orEmpty()
        assertTrue("400" in blank && "summary:" in blank, blank)
        // An unknown issue key yields 404 naming the key, even with no files to send.
        val missing = service.attachFiles(settings, JiraAttachmentPayload("SNAP-9", emptyList())).exceptionOrNull()?.message.orEmpty()
        assertTrue("404" in missing && "SNAP-9" in missing, missing)
    }

    @Test
    fun koinModuleReadsTheCurrentProjectAndHasNoBroker() {
        // An empty broker URL builds the module without a broker, and the lambda supplies the
        // current project id.
        val koin = koinApplication { modules(jiraModule("") { "koin-test-project" }) }.koin
        assertEquals("koin-test-project", koin.get<GetJiraSettingsUseCase>()().localProjectId)
        val oauth = koin.get<JiraOAuthService>()
        // Without a broker, startAuthorization returns a failure that carries the message rather
        // than throwing.
        assertFalse(oauth.isConfigured)
        assertEquals(
            "OAuth broker не настроен в этой сборке",
            oauth.startAuthorization(site, JiraSettings()).exceptionOrNull()?.message,
        )
        // Resolving these shows the module can build them.
        koin.get<JiraIssueService>()
        koin.get<SaveJiraSettingsUseCase>()
    }
}
