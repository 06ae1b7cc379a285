/*
 * Sits between MainViewModel and the adb Facade. It re-exposes the facade's device and status
 * flows, keeps the current selection in a DeviceSelectionManager fed by device-list changes, and
 * turns captures into CapturedImage values with density and size rows. start must run with a scope
 * before the selection and device info follow the devices. Both capture functions run on the IO
 * dispatcher and throw with a user-facing message when a capture cannot run.
 */
package dev.talratia.app.ui.main

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import com.android.ddmlib.IDevice
import dev.talratia.adb.AdbStatus
import dev.talratia.adb.Facade
import dev.talratia.app.domain.usecase.DesktopRegionCaptureUseCase
import dev.talratia.uikit.LabeledValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Devices, the selected one and its info, and the two captures (an Android screenshot over ADB and
 * a desktop region) for MainViewModel.
 */
class CaptureCoordinator(
    private val facade: Facade,
    private val regionCaptureUseCase: DesktopRegionCaptureUseCase,
) {
    private val deviceSelectionManager = DeviceSelectionManager()

    val devices: StateFlow<List<IDevice>> = facade.devices
    val adbStatus: StateFlow<AdbStatus> = facade.status
    val selectedDevice: StateFlow<IDevice?> = deviceSelectionManager.selected

    /**
     * Rows for the selected device, refilled whenever the selection changes; a snapshot list, so
     * the info panel follows it.
     */
    val deviceInfo = mutableStateListOf<LabeledValue>()

    /**
     * Starts the bridge off the calling thread, keeps the selection valid as devices come and go,
     * and reads the info of each newly selected device.
     */
    fun start(scope: CoroutineScope) {
        // facade.start blocks while it connects, up to its bridge timeout, so it runs on IO. A
        // second call returns at once.
        scope.launch(Dispatchers.IO) { facade.start() }
        scope.launch { devices.collect { deviceSelectionManager.onDeviceListChanged(it) } }
        scope.launch(Dispatchers.IO) {
            // collectLatest cancels the online wait and any property reads for the previous device
            // as soon as the selection changes, so the work for an older selection is dropped.
            selectedDevice.collectLatest { device ->
                // A device that is still offline or unauthorized answers no properties yet, so its
                // info is read once it is online (or until another device is selected).
                while (device != null && !device.isOnline) delay(500)
                try {
                    prepareDeviceInfo(device)
                } catch (ex: CancellationException) {
                    throw ex
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * The new selection is published through selectedDevice, which restarts the info read in the
     * collector set up by start.
     */
    fun selectDevice(device: IDevice) {
        deviceSelectionManager.selectDevice(device)
    }

    /**
     * The selected device's screenshot, with its density factor (density / 160). Fails with a
     * message when adb is not available or no device is selected.
     */
    suspend fun captureAndroid(): CapturedImage = withContext(Dispatchers.IO) {
        val status = adbStatus.value
        // The status is read once. If adb is unavailable, the status's own message is shown, or a
        // generic hint to set the adb path when there is none.
        if (!status.isAvailable) {
            throw IllegalStateException(status.message ?: "ADB недоступен. Укажите путь к adb в настройках.")
        }
        val device = selectedDevice.value
            ?: throw IllegalStateException("Android-устройство не найдено. Подключите устройство и разрешите USB debugging.")
        val snapshot = facade.capture(device)
        // 160 dpi is the baseline, so a 420-dpi device gives a factor of 2.625, and a 1080-px-wide
        // screenshot is about 411.4 dp wide.
        val density = device.density / 160f
        CapturedImage(
            snapshot = snapshot,
            density = density,
            info = listOf(
                LabeledValue("DPI:", "${device.density}"),
                LabeledValue("Factor (x):", "${density}"),
                LabeledValue("Width:", "${snapshot.width}"),
                LabeledValue("Height:", "${snapshot.height}"),
                LabeledValue("WidthDp:", "${snapshot.width / density}"),
                LabeledValue("HeightDp:", "${snapshot.height / density}"),
            ),
            source = "capture_android",
        )
    }

    /**
     * A screen region chosen by the user (macOS screencapture), taken at factor 1.
     */
    suspend fun captureDesktop(): CapturedImage = withContext(Dispatchers.IO) {
        val snapshot = regionCaptureUseCase.captureRegion()
        // With a factor of 1 there is no density conversion, so only the source and the pixel size
        // are listed.
        CapturedImage(
            snapshot = snapshot,
            density = 1f,
            info = listOf(
                LabeledValue("Source:", "Desktop"),
                LabeledValue("Width:", "${snapshot.width}"),
                LabeledValue("Height:", "${snapshot.height}"),
            ),
            source = "capture_desktop",
        )
    }

    private suspend fun prepareDeviceInfo(device: IDevice?) {
        // A null selection yields no rows, so the panel is emptied when no device is selected.
        val rows = if (device == null) {
            emptyList()
        } else {
            // Each property read suspends on the returned future until the device answers.
            val language = device.getSystemProperty("ro.product.locale").await()
            val version = device.getSystemProperty("ro.product.build.version.sdk").await()
            val brand = device.getSystemProperty("ro.product.odm.brand").await()
            val model = device.getSystemProperty("ro.product.vendor.model").await()
            listOf(
                LabeledValue("Serial", device.serialNumber ?: "-"),
                LabeledValue("Region", device.region ?: "-"),
                LabeledValue("Language", language ?: "-"),
                LabeledValue("Name", device.name ?: "-"),
                LabeledValue("Hardware", device.hardwareCharacteristics.joinToString(", ")),
                LabeledValue("Version", version ?: "-"),
                LabeledValue("Brand", brand ?: "-"),
                LabeledValue("Model", model ?: "-"),
            )
        }
        // Clearing and refilling run in one mutable snapshot, so observers see the old rows or the
        // full new list, never an empty or partial one.
        Snapshot.withMutableSnapshot {
            deviceInfo.clear()
            deviceInfo.addAll(rows)
        }
    }
}
