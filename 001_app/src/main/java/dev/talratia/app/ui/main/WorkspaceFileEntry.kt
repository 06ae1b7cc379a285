/*
 * Data value of a path and two Long fields, with structural equality.
 */
package dev.talratia.app.ui.main

data class WorkspaceFileEntry(
    val path: String,
    val modified: Long,
    val length: Long,
)
