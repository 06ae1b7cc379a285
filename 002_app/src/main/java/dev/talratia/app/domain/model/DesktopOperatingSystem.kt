/*
 * Desktop platforms; detection returns UNKNOWN for any unmatched OS name.
 */
package dev.talratia.app.domain.model

enum class DesktopOperatingSystem {
    MACOS,
    WINDOWS,
    LINUX,
    UNKNOWN
}
