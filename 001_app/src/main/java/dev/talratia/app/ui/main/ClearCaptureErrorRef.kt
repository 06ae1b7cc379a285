/*
 * Adapts MainViewModel.clearCaptureError into a no-argument function value callers can invoke.
 */
package dev.talratia.app.ui.main

internal class ClearCaptureErrorRef(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearCaptureError()
    }
}
