/*
 * Holds one keyboard binding from an action id to a key, with optional Shift and a primary
 * modifier.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.input.key.Key

data class MainShortcut(
    val action: String,
    val label: String,
    val key: Key,
    val keyLabel: String,
    val shift: Boolean = false,
    val primary: Boolean = true,
) {
    /**
     * With primary and shift set on macOS, this yields Cmd+Shift+Z.
     */
    fun display(mac: Boolean): String {
        return buildList {
            if (primary) add(if (mac) "Cmd" else "Ctrl")
            if (shift) add("Shift")
            add(keyLabel)
        }.joinToString("+")
    }
}
