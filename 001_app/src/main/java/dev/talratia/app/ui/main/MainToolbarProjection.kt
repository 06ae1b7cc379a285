/*
 * Builds the main window's toolbar as an ordered list of items from a MainToolbarSnapshot,
 * recomputing labels, icons, enabled and selected flags on each call. create builds each button
 * with the same onClick callback. It places the buttons in fixed groups split by separators and
 * then drops the hidden ones. The editing and export buttons depend on hasImage, undo and redo
 * depend on the history flags, and the recording button depends on recordingPhase. The visibility
 * of some entries comes from platform checks made during the call rather than from the snapshot.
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
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material.icons.filled.ShapeLine
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Camera
import androidx.compose.material.icons.outlined.Videocam

import dev.talratia.app.domain.model.DesktopOperatingSystem
import dev.talratia.app.domain.model.detectDesktopOperatingSystem
import dev.talratia.app.domain.model.supportsDesktopRegionCapture
import dev.talratia.app.video.RecordingPhase
import dev.talratia.uikit.IconToolbarItem
import dev.talratia.uikit.SeparatorToolbarItem
import dev.talratia.uikit.ToolbarItem
import dev.talratia.video.VideoFileReader

object MainToolbarProjection {
    /**
     * Only reads the snapshot and returns a fresh list, so the result reflects the state passed in
     * plus the platform checks made during this call.
     */
    fun create(
        state: MainToolbarSnapshot,
        onClick: (String) -> Unit
    ): List<ToolbarItem> {
        val capture: ToolbarItem =
            IconToolbarItem(
                id = "capture",
                label = "Захватить Android",
                icon = Icons.Outlined.Camera,
                onClick = onClick
            )
        // For example, Recording gives the stop label and the Stop icon, and the button is
        // selected and enabled. Finishing keeps the Stop icon but is disabled. SaveFailed returns
        // to the camcorder icon and stays disabled. A null phase hides the button.
        val record: ToolbarItem = IconToolbarItem(
            id = "record_android",
            label = when (state.recordingPhase) {
                // Preparing is labelled as cancelling rather than stopping, and the button stays
                // enabled in this phase.
                RecordingPhase.Preparing -> "Отменить запись"
                RecordingPhase.Recording -> "Остановить запись"
                RecordingPhase.Finishing -> "Сохранение записи…"
                // SaveFailed asks for the previous recording's save to be finished, and the button
                // is disabled while in this phase.
                RecordingPhase.SaveFailed -> "Завершите сохранение предыдущей записи"
                else -> "Записать Android"
            },
            icon = when (state.recordingPhase) {
                // The three active phases share the Stop icon; SaveFailed, any other phase and
                // null fall to the camcorder icon.
                RecordingPhase.Preparing,
                RecordingPhase.Recording,
                RecordingPhase.Finishing -> Icons.Default.Stop
                else -> Icons.Outlined.Videocam
            },
            selected = state.recordingPhase == RecordingPhase.Recording,
            enabled = state.recordingPhase != RecordingPhase.Finishing &&
                state.recordingPhase != RecordingPhase.SaveFailed,
            visible = state.recordingPhase != null,
            onClick = onClick
        )
        // Shown only where supportsDesktopRegionCapture() returns true, and that check runs on
        // every create call.
        val desktopRegionCapture = IconToolbarItem(
            id = "capture_desktop",
            label = "Захватить область экрана",
            icon = Icons.Default.CropFree,
            onClick = onClick,
            visible = supportsDesktopRegionCapture()
        )
        val open: ToolbarItem =
            IconToolbarItem(
                id = "open",
                label = "Открыть",
                icon = Icons.Default.FileOpen,
                onClick = onClick
            )
        val paste: ToolbarItem =
            IconToolbarItem(
                id = "paste",
                label = "Вставить изображение",
                icon = Icons.Default.ContentPaste,
                onClick = onClick
            )
        // Hidden whenever VideoFileReader.supported is false.
        val openVideo: ToolbarItem = IconToolbarItem(
            id = "open_video",
            label = "Открыть видео и выбрать кадр",
            icon = Icons.Default.VideoLibrary,
            onClick = onClick,
            visible = VideoFileReader.supported
        )
        val openFolder: ToolbarItem =
            IconToolbarItem(
                id = "open_folder",
                label = "Перейти в папку",
                icon = Icons.Default.FolderOpen,
                onClick = onClick
            )
        // The output actions from save through saveDocument are all disabled until hasImage is
        // true.
        val save: ToolbarItem =
            IconToolbarItem(
                id = "save",
                label = "Сохранить в файл",
                icon = Icons.Default.Save,
                onClick = onClick,
                enabled = state.hasImage
            )
        // Only the label depends on the desktop OS: on Windows it speaks of opening the export,
        // elsewhere of handing the file over. The id and icon stay the same.
        val share: ToolbarItem = IconToolbarItem(
            id = "share",
            label = if (detectDesktopOperatingSystem() == DesktopOperatingSystem.WINDOWS) {
                "Открыть экспорт"
            } else {
                "Передать файл"
            },
            icon = Icons.Default.Share,
            onClick = onClick,
            enabled = state.hasImage
        )
        val copy: ToolbarItem =
            IconToolbarItem(
                id = "copy",
                label = "Копировать",
                icon = Icons.Default.ContentCopy,
                onClick = onClick,
                enabled = state.hasImage
            )
        val copyPath: ToolbarItem = IconToolbarItem(
            id = "copy_file_path",
            label = "Копировать путь к файлу",
            icon = Icons.Default.Link,
            onClick = onClick,
            enabled = state.hasImage
        )
        val saveDocument: ToolbarItem = IconToolbarItem(
            id = "save_document",
            label = "Сохранить документ с разметкой…",
            icon = Icons.Default.SaveAs,
            onClick = onClick,
            enabled = state.hasImage
        )
        // Undo and redo follow the snapshot's history flags and, unlike the output actions, do not
        // check hasImage.
        val undo: ToolbarItem =
            IconToolbarItem(
                id = "undo",
                label = "Отменить",
                icon = Icons.AutoMirrored.Filled.Undo,
                onClick = onClick,
                enabled = state.canUndo
            )
        val redo: ToolbarItem =
            IconToolbarItem(
                id = "redo",
                label = "Повторить",
                icon = Icons.AutoMirrored.Filled.Redo,
                onClick = onClick,
                enabled = state.canRedo
            )
        // A drawing tool is selected only when an image exists and activeTool equals the same
        // string as the item id, so these ids must match the values stored in activeTool. For
        // example, activeTool "arrow" with hasImage false selects nothing.
        val rule: ToolbarItem =
            IconToolbarItem(
                id = "rule",
                label = "Линия измерения",
                icon = Icons.Default.ShapeLine,
                onClick = onClick,
                enabled = state.hasImage,
                selected = state.hasImage && state.activeTool == "rule"
            )
        val arrow: ToolbarItem =
            IconToolbarItem(
                id = "arrow",
                label = "Стрелка",
                icon = Icons.Default.ArrowOutward,
                onClick = onClick,
                enabled = state.hasImage,
                selected = state.hasImage && state.activeTool == "arrow"
            )
        val freehand: ToolbarItem =
            IconToolbarItem(
                id = "free_hand",
                label = "Свободная форма",
                icon = Icons.Default.Gesture,
                onClick = onClick,
                enabled = state.hasImage,
                selected = state.hasImage && state.activeTool == "free_hand"
            )
        // Delete needs both an image and a non-null selectedElementId.
        val delete: ToolbarItem = IconToolbarItem(
            id = "delete",
            label = "Удалить",
            icon = Icons.Default.Delete,
            onClick = onClick,
            enabled = state.hasImage && state.selectedElementId != null
        )
        // The selection shows sideBySideEnabled only while an image is loaded, so a true flag
        // without an image displays as unselected.
        val sideBySide: ToolbarItem = IconToolbarItem(
            id = "side_by_side",
            label = "Вид бок о бок",
            icon = Icons.AutoMirrored.Filled.ViewSidebar,
            selected = state.hasImage && state.sideBySideEnabled,
            onClick = onClick,
            enabled = state.hasImage
        )
        val theme: ToolbarItem =
            IconToolbarItem(
                id = "theme",
                label = "Тема",
                icon = Icons.Default.Style,
                onClick = onClick
            )
        // This list order is the toolbar order; separators divide the capture and input, output,
        // history, drawing and view groups.
        val items = listOf(
            capture,
            record,
            desktopRegionCapture,
            open,
            paste,
            openVideo,
            SeparatorToolbarItem(),
            openFolder,
            save,
            share,
            copy,
            copyPath,
            saveDocument,
            SeparatorToolbarItem(),
            undo,
            redo,
            SeparatorToolbarItem(),
            rule,
            arrow,
            freehand,
            delete,
            SeparatorToolbarItem(),
            sideBySide,
            theme
        )
        // Filtering uses each item's visible flag. Each remaining IconToolbarItem is wrapped in a
        // new anonymous object that delegates every member to it, so the returned list holds fresh
        // instances. Other items, such as separators, pass through unchanged.
        return items.filter(ToolbarItem::visible).map { item ->
            if (item is IconToolbarItem) object : IconToolbarItem by item {} else item
        }
    }
}
