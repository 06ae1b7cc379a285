/*
 * Indexes the string resource file once, when the object first loads, and builds StringResource
 * handles that point at each key's record by offset and length.
 */
package dev.talratia.app.ui.main

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * The main screen's strings, read from one resource file in Compose's string format: one
 * "string|key|Base64 of the text" record a line.
 */
@OptIn(InternalResourceApi::class)
internal object R {
    private const val PATH = "composeResources/dev.talratia.app/values/strings.commonMain.cvr"

    private val items: Map<String, ResourceItem> = buildMap {
        // The file must be on the classpath. If the resource is missing, the !! fails with a
        // null-pointer error when the object first loads.
        val text = R::class.java.classLoader.getResource(PATH)!!.readText()
        var offset = 0L
        text.lineSequence().filter { it.isNotEmpty() }.forEach { line ->
            put(line.split('|')[1], ResourceItem(emptySet(), PATH, offset, line.length.toLong()))
            // The extra 1 counts the line break, so records of 30 and 40 characters sit at offsets
            // 0 and 31.
            offset += line.length + 1
        }
    }

    private fun string(key: String) = StringResource("string:$key", key, setOf(items.getValue(key)))

    object string {
        val ok = string("ok")
        val shortcut_help_title = string("shortcut_help_title")
        val shortcut_help_message = string("shortcut_help_message")
    }
}
