@file:JvmName("DesktopOperatingSystemKt")

package dev.talratia.app.domain.model

/**
 * EN: Maps a raw OS name to a desktop platform.
 * RU: Связывает сырое имя OS с desktop-платформой.
 */
fun detectDesktopOperatingSystem(osName: String = System.getProperty("os.name")): DesktopOperatingSystem {
    // Lowercased so matching ignores case.
    val normalizedOs = osName.lowercase()
    return when {
        // Checked first, so any name containing "win", such as "darwin", maps to WINDOWS.
        normalizedOs.contains("win") -> DesktopOperatingSystem.WINDOWS
        normalizedOs.contains("mac") -> DesktopOperatingSystem.MACOS
        // "nix" matches "unix", "nux" matches "linux"; AIX is also treated as LINUX.
        normalizedOs.contains("nix") || normalizedOs.contains("nux") || normalizedOs.contains("aix") -> DesktopOperatingSystem.LINUX
        else -> DesktopOperatingSystem.UNKNOWN
    }
}

/**
 * EN: Checks whether the given OS supports desktop region capture (macOS only).
 * RU: Проверяет, поддерживает ли указанная OS захват региона на desktop (только macOS).
 */
fun supportsDesktopRegionCapture(osName: String = System.getProperty("os.name")): Boolean =
    detectDesktopOperatingSystem(osName) == DesktopOperatingSystem.MACOS
