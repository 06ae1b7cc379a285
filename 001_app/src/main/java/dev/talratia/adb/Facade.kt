/*
 * Owns ddmlib's bridge for the app and reports through two StateFlows, status and the device list.
 * start and restartBridge both run connect, which reads the saved path, resolves adb, creates the
 * bridge, waits for its first device list and then publishes both flows; after that the listener
 * keeps the list current. terminate undoes this. The three lifecycle methods are synchronized on
 * the instance, so two connects never run at once; capture is not synchronized.
 */
package dev.talratia.adb

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's one way to ddmlib's AndroidDebugBridge. It finds adb (the saved path, else the usual
 * SDK places and PATH), starts the bridge, and keeps status and the device list current from the
 * bridge's device events. start, restartBridge and terminate block and are called off the UI thread.
 */
class Facade(
    private val settingsRepository: AdbSettingsRepository,
) {
    private val _status = MutableStateFlow(AdbStatus())
    val status: StateFlow<AdbStatus> = _status.asStateFlow()

    private val _devices = MutableStateFlow<List<IDevice>>(emptyList())
    val devices: StateFlow<List<IDevice>> = _devices.asStateFlow()

    /**
     * Only start reads this flag. restartBridge and terminate both set it, so calling start after
     * terminate connects again.
     */
    private var started = false

    /**
     * A single listener object lets connect remove it and add it back while keeping exactly one
     * registration. Every event reloads the whole list instead of patching it.
     */
    private val deviceListener = object : AndroidDebugBridge.IDeviceChangeListener {
        override fun deviceConnected(device: IDevice) = refreshDevices()
        override fun deviceDisconnected(device: IDevice) = refreshDevices()
        override fun deviceChanged(device: IDevice, changeMask: Int) = refreshDevices()
    }

    /** Starts the bridge once; later calls return at once. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        connect()
    }

    /** Drops the current bridge and starts one with the adb path as saved now. */
    @Synchronized
    fun restartBridge() {
        started = true
        connect()
    }

    @Synchronized
    fun terminate() {
        started = false
        // The listener is removed before the bridge stops, so no later event can refill the device
        // list that is cleared below.
        AndroidDebugBridge.removeDeviceChangeListener(deviceListener)
        AndroidDebugBridge.terminate()
        _devices.value = emptyList()
        // Only availability is reset here; the last resolved path and message are kept.
        _status.value = _status.value.copy(isAvailable = false)
    }

    /** The device's screen as ddmlib's framebuffer screenshot gives it. */
    fun capture(device: IDevice): BufferedImage {
        val raw = device.getScreenshot(SCREENSHOT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        val pixels = IntArray(raw.width * raw.height)
        // bpp is bits per pixel, and getARGB takes a byte offset. At 32 bpp the step is 4, so
        // pixel 0 is read at byte 0, pixel 1 at byte 4 and pixel 2 at byte 8.
        val step = raw.bpp / 8
        for (i in pixels.indices) {
            pixels[i] = raw.getARGB(i * step)
        }
        val image = BufferedImage(raw.width, raw.height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, raw.width, raw.height, pixels, 0, raw.width)
        return image
    }

    private fun connect() {
        // The path is trimmed, so a path saved with surrounding spaces still resolves and a
        // whitespace-only path counts as not set.
        val saved = settingsRepository.getSettings().adbPath.trim()
        val path = resolveAdbPath(saved)
        if (path == null) {
            // The old bridge, if any, goes too, so nothing keeps running on a path that was replaced.
            if (AndroidDebugBridge.getBridge() != null) AndroidDebugBridge.disconnectBridge(BRIDGE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            _devices.value = emptyList()
            _status.value = AdbStatus(
                resolvedPath = null,
                isAvailable = false,
                message = if (saved.isEmpty()) {
                    "ADB не найден. Укажите путь или добавьте platform-tools в PATH."
                } else {
                    "ADB не найден по пути $saved"
                },
            )
            return
        }
        AndroidDebugBridge.initIfNeeded(false)
        AndroidDebugBridge.removeDeviceChangeListener(deviceListener)
        AndroidDebugBridge.addDeviceChangeListener(deviceListener)
        // true forces a new bridge, so a restart with a changed path does not reuse the old one.
        // The call can return null, and the checks below handle that case.
        val bridge = AndroidDebugBridge.createBridge(path, true, BRIDGE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        // The device list arrives from the server shortly after the connection; waiting for it
        // (bounded) lets the first status come with the devices already listed.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(BRIDGE_TIMEOUT_SECONDS)
        while (bridge != null && !(bridge.isConnected && bridge.hasInitialDeviceList()) && System.nanoTime() < deadline) {
            Thread.sleep(50)
        }
        // Availability depends only on isConnected. A bridge that connected but had no device list
        // by the deadline still counts as available, and refreshDevices then lists whatever the
        // bridge has.
        val connected = bridge != null && bridge.isConnected
        _status.value = AdbStatus(
            resolvedPath = path,
            isAvailable = connected,
            message = if (connected) null else "Не удалось запустить ADB: $path",
        )
        refreshDevices()
    }

    private fun refreshDevices() {
        // When there is no bridge, the device list becomes empty.
        _devices.value = AndroidDebugBridge.getBridge()?.devices?.toList().orEmpty()
    }

    private companion object {
        const val BRIDGE_TIMEOUT_SECONDS = 20L
        const val SCREENSHOT_TIMEOUT_SECONDS = 30L

        /**
         * A set path is used alone (a leading ~ is the home folder). With none, adb is looked for
         * in the Android SDK (ANDROID_HOME, ANDROID_SDK_ROOT, the SDK's default folders), then in
         * the usual binary folders and on PATH.
         */
        fun resolveAdbPath(saved: String): String? {
            val home = System.getProperty("user.home")
            val exe = if (System.getProperty("os.name").lowercase().contains("win")) "adb.exe" else "adb"
            if (saved.isNotEmpty()) {
                // Only a leading ~ is expanded, so "~/sdk/adb" becomes the home folder followed by
                // "/sdk/adb". A set path that is not an executable file gives null, with no
                // fallback search.
                val file = File(if (saved.startsWith("~")) home + saved.drop(1) else saved)
                return file.takeIf { it.isFile && it.canExecute() }?.absolutePath
            }
            val sdks = listOfNotNull(
                System.getenv("ANDROID_HOME"),
                System.getenv("ANDROID_SDK_ROOT"),
                "$home/Library/Android/sdk",
                "$home/Android/Sdk",
                System.getenv("LOCALAPPDATA")?.let { "$it/Android/Sdk" },
            ).map { File(File(it, "platform-tools"), exe) }
            val binaries = listOf("/opt/homebrew/bin", "/usr/local/bin").map { File(it, exe) }
            val onPath = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.map { File(it, exe) }
            // The list order is the search order: SDK folders first, then the two fixed folders,
            // then PATH entries in their own order. Unset variables and empty PATH entries were
            // already dropped.
            return (sdks + binaries + onPath).firstOrNull { it.isFile && it.canExecute() }?.absolutePath
        }
    }
}
