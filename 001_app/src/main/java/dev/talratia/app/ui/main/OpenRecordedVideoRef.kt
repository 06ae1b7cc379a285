/*
 * Forwards each VideoAsset it receives to MainViewModel.openRecordedVideo, making that call usable
 * as a one-argument function value.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.video.VideoAsset

internal class OpenRecordedVideoRef(
    private val viewModel: MainViewModel,
) : (VideoAsset) -> Unit {
    override fun invoke(value: VideoAsset) {
        viewModel.openRecordedVideo(value)
    }
}
