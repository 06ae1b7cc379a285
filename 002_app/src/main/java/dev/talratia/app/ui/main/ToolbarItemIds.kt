/*
 * Holds the string identifiers for toolbar actions, so code that builds toolbar items and code
 * that handles them can match on one shared value.
 */
package dev.talratia.app.ui.main

/**
 * Every id here is distinct, and a new one must stay distinct, or two actions would match the same
 * value.
 */
object ToolbarItemIds {
    const val CAPTURE = "capture"
    const val CAPTURE_DESKTOP = "capture_desktop"
    const val OPEN = "open"
    const val RULE = "rule"
    const val SAVE = "save"
    const val SHARE = "share"
    const val COPY = "copy"
    const val PASTE = "paste"
    const val COPY_FILE_PATH = "copy_file_path"
    const val ARROW = "arrow"
    const val DELETE = "delete"
    const val FREE_HAND = "free_hand"
    const val COLOR_PICKER = "color_picker"
    const val THEME = "theme"
    const val OPEN_FOLDER = "open_folder"
    const val UNDO = "undo"
    const val REDO = "redo"
    const val SIDE_BY_SIDE = "side_by_side"
}
