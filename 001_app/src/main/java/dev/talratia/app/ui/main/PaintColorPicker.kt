package dev.talratia.app.ui.main

internal class PaintColorPicker(
    private val viewModel: MainViewModel,
) {
    suspend fun pick() {
        try {
            val selected = viewModel.mainUiCoordinator.pickColor(viewModel.paintColor.value)
            // A null selection means the picker was dismissed. The image is marked dirty only when
            // setColor reports a change.
            if (selected != null && viewModel.markupSession.setColor(selected)) viewModel.markImageDirty()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
