/*
 * Checks how MainShortcuts turns key events into action ids for each platform, formats a hint with
 * the shortcut text, and hands an action id to toolbar items. The key helper builds a KeyEvent
 * with the chosen modifiers and defaults to a key press, so each assertion changes only what it
 * tests.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import dev.talratia.uikit.IconToolbarItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MainShortcutsTest {
    /**
     * The KeyEvent constructor used here is internal Compose API, hence the opt-in; type defaults
     * to KeyDown because a KeyUp maps to null.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun key(
        key: Key,
        ctrl: Boolean = false,
        meta: Boolean = false,
        shift: Boolean = false,
        type: KeyEventType = KeyEventType.KeyDown,
    ) = KeyEvent(key, type, isCtrlPressed = ctrl, isMetaPressed = meta, isShiftPressed = shift)

    @Test
    fun keysMapToActionsPerPlatform() {
        // Off the mac, Ctrl is the modifier: Ctrl+Z is undo, adding Shift turns it into redo, and
        // Ctrl+Y is a second way to redo.
        assertEquals("undo", MainShortcuts.action(key(Key.Z, ctrl = true), mac = false))
        assertEquals("redo", MainShortcuts.action(key(Key.Z, ctrl = true, shift = true), mac = false))
        assertEquals("redo", MainShortcuts.action(key(Key.Y, ctrl = true), mac = false))
        assertEquals("undo", MainShortcuts.action(key(Key.Z, meta = true), mac = true))
        assertEquals("redo", MainShortcuts.action(key(Key.Z, meta = true, shift = true), mac = true))
        // On the mac, Meta+Z and Meta+Shift+Z map, but Meta+Y maps to nothing.
        assertNull(MainShortcuts.action(key(Key.Y, meta = true), mac = true))
        // The other platform's modifier is refused, and so is a key release.
        assertNull(MainShortcuts.action(key(Key.Z, ctrl = true), mac = true))
        // Holding both Ctrl and Meta off the mac also gives null, so an extra modifier from the
        // other platform is refused as well.
        assertNull(MainShortcuts.action(key(Key.Z, ctrl = true, meta = true), mac = false))
        assertNull(MainShortcuts.action(key(Key.Z, ctrl = true, type = KeyEventType.KeyUp), mac = false))
        // Backspace needs no modifier to map to delete, and F1 gives HELP on the mac too.
        assertEquals("delete", MainShortcuts.action(key(Key.Backspace), mac = false))
        assertEquals(MainShortcuts.HELP, MainShortcuts.action(key(Key.F1), mac = true))
        // For redo off the mac, hint appends both redo shortcuts in parentheses after the given
        // label.
        assertEquals("Повторить разметку (Ctrl+Shift+Z / Ctrl+Y)", MainShortcuts.hint("redo", "Повторить разметку", mac = false))
    }

    @Test
    fun dispatchRunsOnlyEnabledVisibleItems() {
        val clicked = mutableListOf<String>()
        // Each item records the argument its onClick receives, and the last assertion shows that
        // argument is the item's id.
        fun item(enabled: Boolean, visible: Boolean) = IconToolbarItem(
            id = "delete", label = "Delete", icon = Icons.Default.Delete,
            onClick = { clicked += it }, enabled = enabled, visible = visible,
        )
        // A matching item that is disabled or hidden makes dispatch return false without clicking
        // it.
        assertFalse(MainShortcuts.dispatch("delete", listOf(item(enabled = false, visible = true))))
        assertFalse(MainShortcuts.dispatch("delete", listOf(item(enabled = true, visible = false))))
        assertTrue(clicked.isEmpty())
        // An enabled, visible item makes dispatch return true and is clicked exactly once.
        assertTrue(MainShortcuts.dispatch("delete", listOf(item(enabled = true, visible = true))))
        assertEquals(listOf("delete"), clicked)
    }
}
