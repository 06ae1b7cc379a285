/*
 * Gives each toolbar item a fixed string id, grouped by role. MarkupSession stores its selected
 * drawing tool as one of these strings and starts with RULE.
 */
package dev.talratia.app.ui.main

/** Stable identifiers of toolbar items. */
object ToolbarItemIds {
    // Primary flow
    const val CAPTURE = "capture"
    const val RECORD_ANDROID = "record_android"
    const val CAPTURE_DESKTOP = "capture_desktop"
    const val OPEN = "open"
    const val OPEN_VIDEO = "open_video"

    // Drawing tools
    const val RULE = "rule"
    /**
     * Drawing-tool ids like this one are the values passed to MarkupSession.selectTool, which
     * stores whatever string it gets in activeTool.
     */
    const val FREE_HAND = "free_hand"
    const val ARROW = "arrow"

    // Actions
    const val DELETE = "delete"
    const val UNDO = "undo"
    const val REDO = "redo"
    const val COPY = "copy"
    const val PASTE = "paste"

    // Settings / meta
    const val COLOR_PICKER = "color_picker"
    const val THEME = "theme"
    const val COPY_FILE_PATH = "copy_file_path"
    const val OPEN_FOLDER = "open_folder"
    const val SHARE = "share"

    // Document flow
    const val SAVE_DOCUMENT = "save_document"
    const val SAVE = "save"
    const val SIDE_BY_SIDE = "side_by_side"
}
