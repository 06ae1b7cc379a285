/*
 * Holds the string keys that identify toolbar actions, such as capture, the drawing tools, color,
 * theme and undo/redo. Each value is a distinct lowercase string.
 */
package dev.talratia.app.ui.main

object ToolbarItemIds {
    const val Capture = "capture"
    const val Open = "open"

    const val Rule = "rule"
    const val Save = "save"

    const val Copy = "copy"
    const val Arrow = "arrow"
    const val Delete = "delete"
    const val FreeHand = "free_hand"
    const val ColorPicker = "color_picker"

    const val Theme = "theme"
    const val OpenFolder = "open_folder"

    const val UNDO = "undo"
    const val REDO = "redo"
}
