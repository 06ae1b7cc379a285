/*
 * Matches SelectMarkupElementRef: invoke hands the element id straight to selectMarkupElement.
 */
package dev.talratia.app.ui.main

private class SelectMarkupElementRef2(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(elementId: String) {
        viewModel.selectMarkupElement(elementId)
    }
}
