/*
 * Also closes the video by delegating to the view model's closeVideo.
 */
package dev.talratia.app.ui.main

internal class PasteImageVideoCloser(
    private val viewModel: MainViewModel,
) {
    fun close() = viewModel.closeVideo()
}
