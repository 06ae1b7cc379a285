package dev.talratia.app.ui.main

import java.io.File

data class JiraEvidenceSnapshot(
    val workspaceName: String,
    val width: Int?,
    val height: Int?,
    val density: Float?,
    val markupCount: Int,
    /** Rendered image, removed by [deleteTemporaryFiles] (may be null). */
    val renderedImage: File?,
) {
    /**
     * Does nothing when renderedImage is null, and the result of a failed delete is ignored.
     */
    fun deleteTemporaryFiles() {
        renderedImage?.delete()
    }
}
