/*
 * Asks the color picker for a new paint color, starting from the current one, and emits it into
 * the view model. Exceptions are printed, not thrown.
 */
package dev.talratia.app.ui.main

import dev.talratia.uikit.showColorPicker

class PaintColorPicker(
    private val viewModel: MainViewModel,
) {

    suspend fun run() {
        try {
            // A null result from the picker leaves the current paint color unchanged.
            showColorPicker(viewModel.paintColor.value)?.let { c ->
                viewModel.paintColor.emit(c)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
