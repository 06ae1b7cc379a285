/*
 * Passes each File it receives to MainViewModel.requestVideoFrame as a one-argument function
 * value.
 */
package dev.talratia.app.ui.main

import java.io.File

internal class RequestVideoFrameRef(
    private val viewModel: MainViewModel,
) : (File) -> Unit {
    override fun invoke(value: File) {
        viewModel.requestVideoFrame(value)
    }
}
