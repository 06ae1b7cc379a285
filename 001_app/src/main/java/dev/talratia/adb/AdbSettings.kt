package dev.talratia.adb

/**
 * The adb path set by the user; blank means adb is searched in the usual places and on PATH.
 */
data class AdbSettings(
    val adbPath: String = "",
)
