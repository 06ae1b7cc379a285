/*
 * Function object that passes an element id unchanged to MainViewModel.selectMarkupElement.
 */
package dev.talratia.app.ui.main

private class SelectMarkupElementRef(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(elementId: String) {
        viewModel.selectMarkupElement(elementId)
    }
}
