/*
 * Wraps MainViewModel.closeVideo as a no-argument function value that calls the stored view model.
 */
package dev.talratia.app.ui.main

internal class CloseVideoRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeVideo()
    }
}
