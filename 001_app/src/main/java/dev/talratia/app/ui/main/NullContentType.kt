/*
 * Function object that returns null as the content type for any item.
 */
package dev.talratia.app.ui.main

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
