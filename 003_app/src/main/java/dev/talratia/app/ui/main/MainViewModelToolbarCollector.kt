/*
 * Each pair collected triggers a toolbar refresh on the view model, and the pair's contents are
 * ignored.
 */
package dev.talratia.app.ui.main

import kotlinx.coroutines.flow.FlowCollector

class MainViewModelToolbarCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        viewModel.updateToolbar()
    }
}
