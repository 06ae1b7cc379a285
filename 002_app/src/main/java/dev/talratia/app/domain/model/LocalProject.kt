/*
 * Immutable local project record that pairs its folder, recent images and reference image with
 * export defaults.
 */
package dev.talratia.app.domain.model

data class LocalProject(
    val id: String,
    val name: String,
    val folderPath: String,
    val recentImages: List<String>,
    val referenceImagePath: String?,
    val exportDefaults: ProjectExportDefaults
)
