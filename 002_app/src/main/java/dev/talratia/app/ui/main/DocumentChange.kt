/*
 * Pairs document source text with an optional warning that is null when absent.
 */
package dev.talratia.app.ui.main

data class DocumentChange(
    val source: String,
    val warning: String? = null,
)
