package dev.talratia.adb

/**
 * What the bridge knows about adb: the path it resolved (null when none was found), whether the
 * ADB server answered, and a message for the user when it did not.
 */
data class AdbStatus(
    val resolvedPath: String? = null,
    val isAvailable: Boolean = false,
    val message: String? = null,
)
