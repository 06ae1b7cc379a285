/*
 * Turns side-by-side mode off whenever the comparison reference becomes null; a non-null reference
 * changes nothing.
 */
package dev.talratia.app.ui.main

import kotlinx.coroutines.flow.FlowCollector

internal class ReferenceStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<ComparisonReferenceState?> {
    override suspend fun emit(reference: ComparisonReferenceState?) {
        if (reference == null) viewModel.sideBySideEnabled.value = false
    }
}
