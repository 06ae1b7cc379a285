/*
 * Per-project export settings: an optional export folder and a file name prefix.
 */
package dev.talratia.app.domain.model

data class ProjectExportDefaults(val exportFolderPath: String?, val fileNamePrefix: String)
