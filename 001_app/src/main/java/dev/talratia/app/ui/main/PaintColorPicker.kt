/*
 * Lets the user pick a paint color, starting from the current one, and applies it to the markup.
 */
package dev.talratia.app.ui.main

import kotlinx.coroutines.CancellationException

internal class PaintColorPicker(
    private val viewModel: MainViewModel,
) {
    suspend fun pick() {
        try {
            val selected = viewModel.mainUiCoordinator.pickColor(viewModel.paintColor.value)
            // A null result means nothing was picked; the image is marked dirty only when setColor
            // reports a change.
            if (selected != null && viewModel.markupSession.setColor(selected)) viewModel.markImageDirty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
