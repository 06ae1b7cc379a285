/*
 * Adapts a per-item content-type function to an index lookup over a fixed list.
 */
package dev.talratia.app.ui.main

private class WorkspaceItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
