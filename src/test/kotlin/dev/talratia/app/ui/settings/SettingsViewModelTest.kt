/*
 * Builds SettingsViewModel through Koin from adbModule, jiraModule and the app's own definitions.
 * It then walks the ADB path save flow, the Pro-only integration section and the crash-reporting
 * switch. ADB saves finish asynchronously, so saveAndAwaitAdbMessage polls the state. The finally
 * block terminates the facade and stops the adb server on the test's port, so no server outlives
 * the test.
 */
package dev.talratia.app.ui.settings

import dev.talratia.adb.AdbSettingsRepository
import dev.talratia.adb.Facade
import dev.talratia.adb.adbModule
import dev.talratia.app.data.repository.BuildConfigFeatureFlagRepository
import dev.talratia.app.data.repository.CrashReportingConsentRepository
import dev.talratia.app.diagnostics.CrashReportingClient
import dev.talratia.app.diagnostics.CrashReportingController
import dev.talratia.app.domain.model.CrashReportingConsent
import dev.talratia.app.domain.repository.FeatureFlagRepository
import dev.talratia.app.domain.usecase.OpenBrowserUseCase
import dev.talratia.jira.jiraModule
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** The settings screen's view model as AppModule builds it, against the adb stand-in (stubs/adb). */
class SettingsViewModelTest {
    /**
     * The adb path is resolved against the working directory, so the test must run from the
     * project root.
     */
    private val adb = File(System.getProperty("user.dir"), "stubs/adb").absolutePath

    /**
     * Waits up to 60 s for a new state object that carries a message. The identity check against
     * the state before saving keeps a message left by the previous save from ending the wait
     * early.
     */
    private fun SettingsViewModel.saveAndAwaitAdbMessage(): AdbSettingsState {
        val before = adbState.value
        saveAdbSettings()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (adbState.value.message == null || adbState.value === before) {
            check(System.nanoTime() < deadline) { "timed out waiting for the ADB result" }
            Thread.sleep(50)
        }
        return adbState.value
    }

    @Test
    fun adbPathIsSavedAndCheckedJiraAnswersProAndCrashSwitchIsStored() {
        // ServerSocket(0) takes a free port and releases it at once. The same port is exposed as a
        // system property and passed to kill-server with -P in finally.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("ANDROID_ADB_SERVER_PORT", port.toString())
        val dir = Files.createTempDirectory("snapper-settings").toFile()
        val consentFile = File(dir, "diagnostics.properties")
        // AppModule's and adbModule's definitions, with the two files kept in a temp folder.
        val koin = koinApplication {
            modules(
                adbModule,
                jiraModule("") { "test-project" },
                module {
                    single { AdbSettingsRepository(dir) }
                    single { OpenBrowserUseCase() }
                    single { CrashReportingConsentRepository(consentFile) }
                    single<CrashReportingClient> { object : CrashReportingClient { override fun enable() {}; override fun disable() {} } }
                    single { CrashReportingController(get(), get()) }
                    single<FeatureFlagRepository> { BuildConfigFeatureFlagRepository() }
                    // The nine arguments are resolved by type from the modules above.
                    viewModel { SettingsViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
                },
            )
        }.koin
        val viewModel = koin.get<SettingsViewModel>()
        val facade = koin.get<Facade>()
        try {
            // The spaces around the path are trimmed: the saved state holds the bare path as both
            // entered and resolved path, and the repository stores it the same way.
            viewModel.updateAdbPath(" $adb ")
            val saved = viewModel.saveAndAwaitAdbMessage()
            assertEquals(AdbSettingsState(adb, adb, isAvailable = true, message = "ADB настройки сохранены"), saved)
            assertEquals(adb, koin.get<AdbSettingsRepository>().getSettings().adbPath)
            assertTrue(facade.status.value.isAvailable)

            // A path to a file that does not exist in the temp directory makes adb unavailable,
            // leaves no resolved path and names the path in the message.
            val missing = File(dir, "adb").path
            viewModel.updateAdbPath(missing)
            val failed = viewModel.saveAndAwaitAdbMessage()
            assertFalse(failed.isAvailable)
            assertNull(failed.resolvedPath)
            assertEquals("ADB не найден по пути $missing", failed.message)
        } finally {
            // The facade is terminated before kill-server is run, even if an assertion above
            // failed.
            facade.terminate()
            ProcessBuilder(adb, "-P", port.toString(), "kill-server").inheritIO().start().waitFor(30, TimeUnit.SECONDS)
        }

        // Jira is Pro: the section is hidden, save explains, test/connect/disconnect change nothing.
        val pro = JiraIntegrationSettingsState(message = "Jira доступна только в Pro", isError = true)
        // jiraState starts equal to pro and stays equal to it through test, connect and
        // disconnect.
        assertEquals(pro, viewModel.jiraState.value)
        viewModel.testJiraConnection()
        viewModel.connectJira()
        viewModel.disconnectJira()
        assertEquals(pro, viewModel.jiraState.value)
        // Editing and saving the project key changes only projectKey in the state.
        viewModel.updateProjectKey("SNAP")
        viewModel.saveJiraSettings()
        assertEquals(pro.copy(projectKey = "SNAP"), viewModel.jiraState.value)

        viewModel.setCrashReportingEnabled(true)
        // A new repository instance reads the file each time, which proves the consent was written
        // to disk and not just held in memory.
        assertEquals(CrashReportingConsent.GRANTED, CrashReportingConsentRepository(consentFile).getConsent())
        viewModel.setCrashReportingEnabled(false)
        assertEquals(CrashReportingConsent.DENIED, CrashReportingConsentRepository(consentFile).getConsent())
        assertEquals(CrashReportingConsent.DENIED, viewModel.crashReportingConsent.value)
        // Cleanup runs only if every assertion above passed, since it is outside the finally
        // block.
        dir.deleteRecursively()
        koin.close()
    }
}
