/*
 * Same forwarding as FinishMarkupElementUpdateRef: invoke calls finishMarkupElementUpdate on the
 * held view model.
 */
package dev.talratia.app.ui.main

private class FinishMarkupElementUpdateRef2(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.finishMarkupElementUpdate()
    }
}
