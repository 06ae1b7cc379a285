/*
 * Suspend function value that returns whatever () -> Boolean MainViewModel.prepareForUpdate
 * produces.
 */
package dev.talratia.app.ui.main

internal class PrepareForUpdateRef(
    private val viewModel: MainViewModel,
) : suspend () -> () -> Boolean {
    override suspend fun invoke(): () -> Boolean {
        return viewModel.prepareForUpdate()
    }
}
