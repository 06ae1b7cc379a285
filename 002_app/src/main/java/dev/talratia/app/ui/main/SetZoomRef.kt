/*
 * Function object that forwards each zoom value unchanged to MainViewModel.setZoom.
 */
package dev.talratia.app.ui.main

private class SetZoomRef(
    private val viewModel: MainViewModel
) : (Float) -> Unit {
    override fun invoke(zoom: Float) {
        viewModel.setZoom(zoom)
    }
}
