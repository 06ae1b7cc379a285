/*
 * Turns key events into action ids through a platform-dependent catalog, builds tooltip hints from
 * that catalog, and runs the toolbar item for an action. action resolves an event to an id, and
 * dispatch passes that id to a toolbar item; the catalog is rebuilt on every call.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.talratia.app.domain.model.DesktopOperatingSystem
import dev.talratia.app.domain.model.detectDesktopOperatingSystem
import dev.talratia.uikit.ToolbarItem

object MainShortcuts {
    const val HELP = "shortcut_help"

    fun isMac(): Boolean = detectDesktopOperatingSystem() == DesktopOperatingSystem.MACOS

    /**
     * Several entries can share one action. On macOS, redo is only Cmd+Shift+Z, while other
     * systems also get Ctrl+Y.
     */
    fun catalog(mac: Boolean = isMac()): List<MainShortcut> = buildList {
        add(MainShortcut("undo", "Отменить разметку", Key.Z, "Z"))
        add(MainShortcut("redo", "Повторить разметку", Key.Z, "Z", shift = true))
        if (!mac) add(MainShortcut("redo", "Повторить разметку", Key.Y, "Y"))
        add(MainShortcut("copy", "Копировать изображение с разметкой", Key.C, "C"))
        add(MainShortcut("paste", "Вставить изображение из буфера", Key.V, "V"))
        add(MainShortcut("open", "Открыть изображение", Key.O, "O"))
        add(MainShortcut("save", "Сохранить PNG", Key.S, "S"))
        add(MainShortcut("share", "Передать файл через ОС", Key.S, "S", shift = true))
        add(MainShortcut("copy_file_path", "Копировать путь к файлу", Key.C, "C", shift = true))
        add(MainShortcut("capture", "Захватить Android", Key.A, "A", shift = true))
        if (mac) add(MainShortcut("capture_desktop", "Захватить область экрана", Key.D, "D", shift = true))
        // Delete and Backspace match only when neither Cmd nor Ctrl is held, because primary is
        // false.
        add(MainShortcut("delete", "Удалить выбранную разметку", Key.Delete, "Delete", primary = false))
        add(MainShortcut("delete", "Удалить выбранную разметку", Key.Backspace, "Backspace", primary = false))
        add(MainShortcut(HELP, "Горячие клавиши", Key.F1, "F1", primary = false))
    }

    fun action(event: KeyEvent, mac: Boolean = isMac()): String? {
        // Only key-down events count, and any chord that includes Alt is ignored.
        if (event.type != KeyEventType.KeyDown || event.isAltPressed) return null
        // Holding the non-primary modifier rejects the event, so Ctrl+Z on macOS returns null
        // instead of undo.
        if (if (mac) event.isCtrlPressed else event.isMetaPressed) return null

        val primary = if (mac) event.isMetaPressed else event.isCtrlPressed
        // Shift and primary must match exactly, so Ctrl+Shift+Z on Windows gives redo, not undo.
        // The first matching entry wins.
        return catalog(mac).firstOrNull { shortcut ->
            shortcut.key == event.key && shortcut.shift == event.isShiftPressed && shortcut.primary == primary
        }?.action
    }

    fun hint(action: String, label: String, mac: Boolean = isMac()): String {
        val keys = catalog(mac)
            .filter { it.action == action }
            .joinToString(" / ") { it.display(mac) }
        // For redo outside macOS this gives the label followed by (Ctrl+Shift+Z / Ctrl+Y). An
        // action with no catalog entries gets the bare label.
        return if (keys.isEmpty()) label else "$label ($keys)"
    }

    fun dispatch(
        action: String,
        items: List<ToolbarItem>,
    ): Boolean {
        // Returns false without clicking when no item with that id is both enabled and visible.
        val item = items.firstOrNull { it.id == action && it.enabled && it.visible } ?: return false
        item.onClick(item.id)
        return true
    }
}
