package dev.talratia.app.ui.settings

/**
 * UI-состояние настройки пути к ADB в экране настроек.
 */
data class AdbSettingsState(
    val adbPath: String = "",
    val resolvedPath: String? = null,
    val isAvailable: Boolean = false,
    val isSaving: Boolean = false,
    val message: String? = null,
)
