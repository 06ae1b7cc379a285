/*
 * Ignores each emitted value and only calls viewModel.updateToolbar, so any flow can drive a
 * toolbar refresh.
 */
package dev.talratia.app.ui.main

import kotlinx.coroutines.flow.FlowCollector

/**
 * Rebuilds the view model's toolbar on every value the observed flow emits.
 */
internal class ToolbarStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        viewModel.updateToolbar()
    }
}
