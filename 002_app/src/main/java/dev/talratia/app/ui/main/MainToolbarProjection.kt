/*
 * Builds the main window's toolbar as an ordered list of items from a MainToolbarSnapshot and one
 * shared click callback. create adds every button and separator in display order and derives each
 * button's enabled and selected flags from the snapshot. It then drops items whose visible flag is
 * false and wraps each remaining IconToolbarItem so its hint is passed through MainShortcuts.hint,
 * keyed by the item id. The projection holds no state, so the toolbar changes only when create is
 * called again with a new snapshot.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.automirrored.filled.ViewSidebar
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.ShapeLine
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.outlined.Camera

import dev.talratia.app.domain.model.DesktopOperatingSystem
import dev.talratia.app.domain.model.detectDesktopOperatingSystem
import dev.talratia.app.domain.model.supportsDesktopRegionCapture
import dev.talratia.uikit.IconToolbarItem
import dev.talratia.uikit.SeparatorToolbarItem
import dev.talratia.uikit.ToolbarItem

internal object MainToolbarProjection {
    /**
     * Depends only on its inputs, apart from the platform checks for region capture and operating
     * system. Every IconToolbarItem gets the same onClick, so the id string is all the receiver
     * can branch on, and these ids must match the ones it handles.
     */
    fun create(
        state: MainToolbarSnapshot,
        onClick: (id: String) -> Unit,
    ): List<ToolbarItem> {
        // Items are added in on-screen order. Separators split them into five groups: capture and
        // input, file output, history, drawing tools, and view settings.
        return buildList<ToolbarItem> {
            add(
                IconToolbarItem(
                    icon = Icons.Outlined.Camera,
                    hint = "Захватить Android",
                    id = "capture",
                    enabled = true,
                    visible = true,
                    onClick = onClick,
                ),
            )
            // This is the only button whose visibility depends on the platform. When
            // supportsDesktopRegionCapture returns false, the filter below removes it and the
            // first group keeps three buttons.
            add(
                IconToolbarItem(
                    icon = Icons.Filled.CropFree,
                    hint = "Захватить область экрана",
                    id = "capture_desktop",
                    enabled = true,
                    visible = supportsDesktopRegionCapture(),
                    onClick = onClick,
                ),
            )
            add(
                IconToolbarItem(
                    icon = Icons.Filled.FileOpen,
                    hint = "Открыть",
                    id = "open",
                    enabled = true,
                    visible = true,
                    onClick = onClick,
                ),
            )
            add(
                IconToolbarItem(
                    icon = Icons.Filled.ContentPaste,
                    hint = "Вставить изображение",
                    id = "paste",
                    enabled = true,
                    visible = true,
                    onClick = onClick,
                ),
            )
            add(SeparatorToolbarItem())
            add(
                IconToolbarItem(
                    icon = Icons.Filled.FolderOpen,
                    hint = "Перейти в папку",
                    id = "open_folder",
                    enabled = true,
                    visible = true,
                    onClick = onClick,
                ),
            )
            // Save and the other output actions up to copy_file_path need a loaded image. Without
            // one they stay visible but disabled.
            add(
                IconToolbarItem(
                    icon = Icons.Filled.Save,
                    hint = "Сохранить в файл",
                    id = "save",
                    enabled = state.hasImage,
                    visible = true,
                    onClick = onClick,
                ),
            )
            // Only the hint depends on the detected operating system: WINDOWS gets one wording and
            // any other result gets the other. The id stays share in both cases.
            add(
                IconToolbarItem(
                    icon = Icons.Filled.Share,
                    hint = if (detectDesktopOperatingSystem() == DesktopOperatingSystem.WINDOWS) {
                        "Открыть экспорт"
                    } else {
                        "Передать файл"
                    },
                    id = "share",
                    enabled = state.hasImage,
                    visible = true,
                    onClick = onClick,
                ),
            )
            add(
                IconToolbarItem(
                    icon = Icons.Filled.ContentCopy,
                    hint = "Копировать",
                    id = "copy",
                    enabled = state.hasImage,
                    visible = true,
                    onClick = onClick,
                ),
            )
            add(
                IconToolbarItem(
                    icon = Icons.Filled.Link,
                    hint = "Копировать путь к файлу",
                    id = "copy_file_path",
                    enabled = state.hasImage,
                    visible = true,
                    onClick = onClick,
                ),
            )
            add(SeparatorToolbarItem())
            // Undo and redo follow separate snapshot flags, so both can be enabled at the same
            // time.
            add(
                IconToolbarItem(
                    icon = Icons.AutoMirrored.Filled.Undo,
                    hint = "Отменить",
                    id = "undo",
                    enabled = state.canUndo,
                    visible = true,
                    onClick = onClick,
                ),
            )
            add(
                IconToolbarItem(
                    icon = Icons.AutoMirrored.Filled.Redo,
                    hint = "Повторить",
                    id = "redo",
                    enabled = state.canRedo,
                    visible = true,
                    onClick = onClick,
                ),
            )
            add(SeparatorToolbarItem())
            // A tool button shows as selected only when an image is loaded and activeTool equals
            // its id. For example, with activeTool "rule" and hasImage false, nothing is
            // highlighted, which matches the disabled state.
            add(
                IconToolbarItem(
                    icon = Icons.Filled.ShapeLine,
                    hint = "Линия измерения",
                    id = "rule",
                    enabled = state.hasImage,
                    visible = true,
                    selected = state.hasImage && state.activeTool == "rule",
                    onClick = onClick,
                ),
            )
            add(
                IconToolbarItem(
                    icon = Icons.Filled.ArrowOutward,
                    hint = "Стрелка",
                    id = "arrow",
                    enabled = state.hasImage,
                    visible = true,
                    selected = state.hasImage && state.activeTool == "arrow",
                    onClick = onClick,
                ),
            )
            add(
                IconToolbarItem(
                    icon = Icons.Filled.Gesture,
                    hint = "Свободная форма",
                    id = "free_hand",
                    enabled = state.hasImage,
                    visible = true,
                    selected = state.hasImage && state.activeTool == "free_hand",
                    onClick = onClick,
                ),
            )
            // Delete needs both an image and a selected element. A null selectedElementId disables
            // it even when an image is present.
            add(
                IconToolbarItem(
                    icon = Icons.Filled.Delete,
                    hint = "Удалить",
                    id = "delete",
                    enabled = state.hasImage && state.selectedElementId != null,
                    visible = true,
                    onClick = onClick,
                ),
            )
            add(SeparatorToolbarItem())
            // Highlighting is gated on hasImage here too, so sideBySideEnabled true still shows as
            // unselected while no image is loaded.
            add(
                IconToolbarItem(
                    icon = Icons.AutoMirrored.Filled.ViewSidebar,
                    hint = "Вид бок о бок",
                    id = "side_by_side",
                    enabled = state.hasImage,
                    visible = true,
                    selected = state.hasImage && state.sideBySideEnabled,
                    onClick = onClick,
                ),
            )
            // Theme, like capture, open, paste and open_folder, is enabled whatever the snapshot
            // says.
            add(
                IconToolbarItem(
                    icon = Icons.Filled.Style,
                    hint = "Тема",
                    id = "theme",
                    enabled = true,
                    visible = true,
                    onClick = onClick,
                ),
            )
        }.filter(ToolbarItem::visible)
            .map { item ->
                if (item is IconToolbarItem) {
                    // Same item, with the keyboard shortcut appended to its hint
                    object : IconToolbarItem by item {
                        /**
                         * Filtering runs before this mapping, so hidden items are never wrapped.
                         * Delegation forwards every other IconToolbarItem member to the original,
                         * and this initializer computes the hint once per create call rather than
                         * on each read.
                         */
                        override val hint: String = MainShortcuts.hint(item.id, item.hint)
                    }
                } else {
                    // Separators and any other non-icon items pass through unchanged.
                    item
                }
            }

    }
}
