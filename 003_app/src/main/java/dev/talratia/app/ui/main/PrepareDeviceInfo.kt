/*
 * Fills the view model's deviceInfo list from an adb device. Four system properties are awaited
 * first; then the list is cleared and refilled with them and with the serial, region, name and
 * hardware characteristics.
 */
package dev.talratia.app.ui.main

import androidx.compose.runtime.snapshots.Snapshot
import com.android.ddmlib.IDevice
import dev.talratia.uikit.LabeledValue
import kotlinx.coroutines.guava.await

@Suppress("UseKtx")
suspend fun MainViewModel.prepareDeviceInfo(device: IDevice) {
    // Each property read suspends on the returned future until the device answers. They are all
    // read before the snapshot below, which must not suspend.
    val language = device.getSystemProperty("ro.product.locale").await()
    val version = device.getSystemProperty("ro.product.build.version.sdk").await()
    val brand = device.getSystemProperty("ro.product.odm.brand").await()
    val model = device.getSystemProperty("ro.product.vendor.model").await()

    // The mutable snapshot applies the clear and all the adds together, so readers never see an
    // empty or half-filled list. A missing serial, region or name is shown as "-".
    Snapshot.withMutableSnapshot {
        deviceInfo.clear()

        deviceInfo.add(LabeledValue("Serial", device.serialNumber ?: "-"))
        deviceInfo.add(LabeledValue("Region", device.region ?: "-"))

        deviceInfo.add(LabeledValue("Language", language))
        deviceInfo.add(LabeledValue("Name", device.name ?: "-"))
        deviceInfo.add(LabeledValue("Hardware", device.hardwareCharacteristics.joinToString(", ")))

        deviceInfo.add(LabeledValue("Version", version))

        deviceInfo.add(LabeledValue("Brand", brand))

        deviceInfo.add(LabeledValue("Model", model))
    }
}
