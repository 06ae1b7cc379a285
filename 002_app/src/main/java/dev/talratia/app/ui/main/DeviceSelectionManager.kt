package dev.talratia.app.ui.main

import com.android.ddmlib.IDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the selected device; callers only read it through selected.
 */
class DeviceSelectionManager {
    private val _selected = MutableStateFlow<IDevice?>(null)
    val selected: StateFlow<IDevice?> = _selected.asStateFlow()

    fun onDeviceListChanged(devices: List<IDevice>) {
        val current = _selected.value
        // Keep the current device while it is still connected, otherwise fall back to the first one.
        _selected.value = when {
            // An empty list clears the selection.
            devices.isEmpty() -> null
            current != null && current in devices -> current
            else -> devices.first()
        }
    }

    /**
     * There is no membership check here; the next list change falls back to the first device if
     * this one is absent.
     */
    fun selectDevice(device: IDevice) {
        _selected.value = device
    }
}
