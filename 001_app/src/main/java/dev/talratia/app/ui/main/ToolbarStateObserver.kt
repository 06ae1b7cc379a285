/*
 * Collects the given flow and hands each value to a ToolbarStateCollector for the view model.
 */
package dev.talratia.app.ui.main

import kotlinx.coroutines.flow.Flow

internal class ToolbarStateObserver(
    private val flow: Flow<*>,
    private val viewModel: MainViewModel,
) {
    suspend fun observe() {
        flow.collect(ToolbarStateCollector(viewModel))
    }
}
