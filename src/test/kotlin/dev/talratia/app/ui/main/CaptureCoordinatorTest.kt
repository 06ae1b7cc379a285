/*
 * Starts CaptureCoordinator over a real Facade that runs stubs/adb on a free port. It waits for
 * the single device to be selected and described, then captures its screen. Next it points the
 * settings at a path with no adb and restarts the bridge, and checks that the selection clears and
 * that capture fails with the facade's status message. The finally block cancels the coordinator's
 * scope, terminates the facade and stops the ADB server.
 */
package dev.talratia.app.ui.main

import dev.talratia.adb.AdbSettings
import dev.talratia.adb.AdbSettingsRepository
import dev.talratia.adb.Facade
import dev.talratia.app.domain.usecase.DesktopRegionCaptureUseCase
import dev.talratia.uikit.label
import dev.talratia.uikit.value
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Capture over ADB against the stand-in device (stubs/adb: 1080x2400 at density 420). */
class CaptureCoordinatorTest {
    /**
     * Resolved against the working directory the tests run in.
     */
    private val adb = File(System.getProperty("user.dir"), "stubs/adb").absolutePath

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun deviceIsSelectedDescribedAndCapturedThenMissingAdbFailsCapture() {
        val port = ServerSocket(0).use { it.localPort }
        // ddmlib reads the server port from this property when the bridge is first set up.
        System.setProperty("ANDROID_ADB_SERVER_PORT", port.toString())
        val repository = AdbSettingsRepository(Files.createTempDirectory("snapper-adb").toFile())
        repository.saveSettings(AdbSettings(adb))
        val facade = Facade(repository)
        val coordinator = CaptureCoordinator(facade, DesktopRegionCaptureUseCase())
        // SupervisorJob keeps one failing child coroutine from cancelling the coordinator's other
        // coroutines.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            coordinator.start(scope)
            // Waits for both the ADB status and the Model row of the device info, polling every 50
            // ms for up to 30 seconds.
            waitFor("device info") { coordinator.adbStatus.value.isAvailable && coordinator.deviceInfo.any { it.label == "Model" } }
            assertEquals(adb, coordinator.adbStatus.value.resolvedPath)
            assertTrue(coordinator.adbStatus.value.isAvailable)
            val device = coordinator.devices.value.single()
            assertEquals("snapper-virtual-1", device.serialNumber)
            assertEquals(device, coordinator.selectedDevice.value)
            // associate keeps the last value for a repeated label.
            val info = coordinator.deviceInfo.associate { it.label to it.value }
            // Any label missing from the info map shows up as null in the compared list.
            assertEquals(
                listOf("snapper-virtual-1", "RU", "ru-RU", "34", "snapper", "Virtual Device"),
                listOf("Serial", "Region", "Language", "Version", "Brand", "Model").map { info[it] },
            )

            val captured = runBlocking { coordinator.captureAndroid() }
            // Density is the device's DPI over 160: 420 / 160 = 2.625.
            assertEquals(420 / 160f, captured.density)
            assertEquals(1080 to 2400, captured.snapshot.width to captured.snapshot.height)
            // The stand-in's status bar is #202020: the pixel channels came through in order.
            assertEquals(0xFF202020.toInt(), captured.snapshot.getRGB(5, 5))
            assertTrue(captured.info.any { it.label == "DPI:" && it.value == "420" })

            // A path with no adb: the bridge goes, the device and its selection with it.
            val missing = File(Files.createTempDirectory("snapper-no-adb").toFile(), "adb").path
            repository.saveSettings(AdbSettings(missing))
            facade.restartBridge()
            val status = facade.status.value
            assertFalse(status.isAvailable)
            assertTrue(status.message!!.contains(missing))
            waitFor("selection cleared") { coordinator.selectedDevice.value == null }
            assertNull(coordinator.selectedDevice.value)
            val error = assertFailsWith<IllegalStateException> { runBlocking { coordinator.captureAndroid() } }
            assertEquals(status.message, error.message)
        } finally {
            scope.cancel()
            facade.terminate()
            // inheritIO sends the kill-server output to the test's console, and the wait lasts up
            // to 30 seconds.
            ProcessBuilder(adb, "-P", port.toString(), "kill-server").inheritIO().start().waitFor(30, TimeUnit.SECONDS)
        }
    }
}
