/*
 * Wraps MainViewModel.clearCaptureError as a no-argument function object through invoke.
 */
package dev.talratia.app.ui.main

private class ClearCaptureErrorRef(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearCaptureError()
    }
}
