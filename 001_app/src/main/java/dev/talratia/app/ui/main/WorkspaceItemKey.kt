/*
 * Adapts a per-item key function to index lookup over a fixed list.
 */
package dev.talratia.app.ui.main

private class WorkspaceItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
