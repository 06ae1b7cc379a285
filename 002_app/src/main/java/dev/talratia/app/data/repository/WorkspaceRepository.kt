/*
 * Keeps one image workspace on disk: a properties file holds its name, folder, reference image,
 * export defaults and recent images, and the folder holds the saved images. Every read goes back
 * to that file through getCurrentProjectSync, and every change loads it, copies the model,
 * rewrites the whole file and then calls refresh. Flows built on a shared trigger re-run their
 * loaders on each refresh, so collectors see state after each write. On first start, storage is
 * seeded from the older per-project metadata when present, or else from defaults.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.LocalProject
import dev.talratia.app.domain.model.ProjectExportDefaults
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Properties
import javax.imageio.ImageIO
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class WorkspaceRepository(
    private val rootDir: File = File(System.getProperty("user.home"), "snapper"),
) {
    private val workspaceDir = File(rootDir, "workspace")
    private val workspaceMetaFile = File(rootDir, "workspace.properties")
    private val legacyMetadataDir = File(rootDir, ".projects")
    private val legacyIndexFile = File(legacyMetadataDir, "index.properties")
    private val recentImagesLimit = 20

    /**
     * Property initializers run in declaration order, so trigger is still unset here;
     * bootstrapStorage must only touch files, never call refresh.
     */
    init {
        bootstrapStorage()
    }

    // Each flow emits once when collected and again on every refresh().
    private val trigger = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_LATEST)

    /**
     * Always a list of exactly one item, since only the single workspace is stored.
     */
    val projects: Flow<List<LocalProject>> = trigger.onStart { emit(Unit) }.map {
        listOf(getCurrentProjectSync())
    }

    val currentProject: Flow<LocalProject> = trigger.onStart { emit(Unit) }.map {
        getCurrentProjectSync()
    }

    val dir: Flow<File> = trigger.onStart { emit(Unit) }.map {
        workDir()
    }

    val files: Flow<List<File>> = trigger.onStart { emit(Unit) }.map {
        loadWorkspaceFiles()
    }

    /**
     * A null or blank export folder falls back to the workspace folder, e.g. exportFolderPath "  "
     * exports into folderPath.
     */
    val exportDir: Flow<File> = currentProject.map { project ->
        val exportPath = project.exportDefaults.exportFolderPath
        if (exportPath.isNullOrBlank()) File(project.folderPath) else File(exportPath)
    }

    /**
     * Re-creates the folder on every call, so callers can write into it even if it was removed
     * after startup.
     */
    fun workDir(): File {
        val directory = File(getCurrentProjectSync().folderPath)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    /**
     * Takes the first value of currentProject, which onStart makes available at once.
     */
    suspend fun currentProjectSnapshot(): LocalProject = currentProject.first()

    fun currentProjectId(): String = getCurrentProjectSync().id

    fun switchProject(projectId: String) {
        refresh()
    }

    /**
     * The result is copied from the current workspace, so only the name changes and a blank name
     * becomes "Workspace".
     */
    fun createProject(name: String): LocalProject {
        val newProject = getCurrentProjectSync().copy(
            name = name.ifBlank { "Workspace" },
        )
        saveProject(newProject)
        refresh()
        return newProject
    }

    fun updateExportDefaults(exportFolderPath: String?, fileNamePrefix: String?) {
        val current = getCurrentProjectSync()
        // A null or blank prefix becomes "snapper", and a blank folder becomes null so exportDir
        // falls back to the workspace folder.
        val normalizedPrefix = fileNamePrefix?.trim().orEmpty().ifBlank { "snapper" }
        val normalizedFolder = exportFolderPath?.trim()?.takeIf { it.isNotBlank() }
        saveProject(
            current.copy(
                exportDefaults = current.exportDefaults.copy(
                    exportFolderPath = normalizedFolder,
                    fileNamePrefix = normalizedPrefix,
                ),
            ),
        )
        refresh()
    }

    fun setReferenceImage(referenceImagePath: String?) {
        val current = getCurrentProjectSync()
        // A blank path is stored as null, meaning no reference image.
        val normalizedReference = referenceImagePath?.trim()?.takeIf { it.isNotBlank() }
        saveProject(
            current.copy(
                referenceImagePath = normalizedReference,
            ),
        )
        refresh()
    }

    /**
     * Checks the file with PngReferenceReader, copies its bytes into the workspace as a new file,
     * pins the copy as the reference image and returns it.
     */
    fun importReferenceImage(file: File): File {
        val bytes = PngReferenceReader.read(file)
        // The millisecond timestamp keeps successive imports from reusing one name.
        val copy = File(workDir(), "reference_${System.currentTimeMillis()}.png")
        WorkspaceFileStorage().writeAtomic(copy) { output -> output.write(bytes) }
        setReferenceImage(copy.absolutePath)
        return copy
    }

    /**
     * Picks the export file (export folder, or the workspace when none is set; name prefix and
     * timestamp), lets write fill it, then registers it as a recent image.
     */
    suspend fun saveExportImage(write: (File) -> Unit): File {
        val project = currentProjectSnapshot()
        // Resolved from the same stored state as project, so the folder and prefix come from one
        // workspace file.
        val exportDir = exportDir.first()
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }
        val file = File(exportDir, defaultExportFileName(project.exportDefaults.fileNamePrefix))
        write(file)
        registerRecentImage(file)
        return file
    }

    private fun defaultExportFileName(prefix: String): String {
        // Trims again so a stored prefix with spaces still gives a clean name, e.g. " shot " gives
        // "shot_<timestamp>.png" with the timestamp to milliseconds.
        val safePrefix = prefix.trim().ifBlank { "snapper" }
        return "${safePrefix}_${LocalDateTime.now().format(exportFileNameFormatter)}.png"
    }

    fun registerRecentImage(file: File) {
        val filePath = file.absolutePath
        val current = getCurrentProjectSync()
        // Moves the path to the front without duplicating it, e.g. [a, b, c] plus b gives [b, a,
        // c]; the list is then cut to recentImagesLimit entries.
        val updatedRecentImages = buildList {
            add(filePath)
            addAll(current.recentImages.filterNot { it == filePath })
        }.take(recentImagesLimit)
        saveProject(
            current.copy(
                recentImages = updatedRecentImages,
            ),
        )
        refresh()
    }

    /**
     * Fire-and-forget: the emission is lost when nothing collects, and while one is buffered
     * further calls are dropped, which is harmless because each emission reloads everything from
     * disk.
     */
    fun refresh() {
        trigger.tryEmit(Unit)
    }

    fun saveRawImage(image: BufferedImage): File {
        val file = File(workDir(), "screenshot_${System.currentTimeMillis()}.png")
        ImageIO.write(image, "png", file)
        registerRecentImage(file)
        return file
    }

    fun delete(file: String) {
        // Errors from deleting are swallowed, so the path is removed from recents and the
        // reference even when the file stays.
        runCatching { File(file).delete() }
        val current = getCurrentProjectSync()
        val updatedRecentImages = current.recentImages.filterNot { it == file }
        // Clears the reference only when it is exactly the deleted path.
        val updatedReference = current.referenceImagePath?.takeIf { it != file }
        saveProject(
            current.copy(
                recentImages = updatedRecentImages,
                referenceImagePath = updatedReference,
            ),
        )
        refresh()
    }

    private fun bootstrapStorage() {
        if (!rootDir.exists()) rootDir.mkdirs()
        if (!workspaceDir.exists()) workspaceDir.mkdirs()
        // Migration happens only while workspace.properties is absent; once written, the legacy
        // files are not read again.
        if (!workspaceMetaFile.exists()) {
            val migratedProject = loadLegacyCurrentProject() ?: defaultWorkspace()
            saveProject(migratedProject)
        }
    }

    private fun loadWorkspaceFiles(): List<File> {
        val projectFolder = workDir()
        // listFiles returns null for a missing or unreadable folder, which becomes an empty list.
        val rootFiles = projectFolder.listFiles()?.filter { it.isFile && it.isImageFile() }.orEmpty()
        // Images left in the board folders of older versions are still listed.
        val legacyBoardFiles = legacyBoardFolderNames.flatMap { folderName ->
            File(projectFolder, folderName).listFiles()?.filter { it.isFile && it.isImageFile() }.orEmpty()
        }
        // Newest first by modification time, across the root and the board subfolders.
        return (rootFiles + legacyBoardFiles).sortedByDescending { it.lastModified() }
    }

    private fun File.isImageFile(): Boolean {
        // Case-insensitive, so "PNG" matches; files without one of the listed extensions are
        // skipped.
        val ext = extension.lowercase()
        return ext in imageExtensions
    }

    /**
     * Reads the file on every call; if it is missing, defaults are written back, so later reads
     * find it.
     */
    private fun getCurrentProjectSync(): LocalProject =
        loadWorkspace() ?: defaultWorkspace().also(::saveProject)

    private fun defaultWorkspace(): LocalProject {
        return LocalProject(
            id = "workspace",
            name = "Workspace",
            folderPath = workspaceDir.absolutePath,
            recentImages = emptyList(),
            referenceImagePath = null,
            exportDefaults = ProjectExportDefaults(
                exportFolderPath = null,
                fileNamePrefix = "snapper",
            ),
        )
    }

    private fun loadWorkspace(): LocalProject? = loadProject(workspaceMetaFile, "workspace")

    private fun loadLegacyCurrentProject(): LocalProject? {
        val projectIds = readLegacyProjectIds()
        if (projectIds.isEmpty()) return null
        val currentProjectId = readLegacyCurrentProjectId()
        // Uses the recorded current id only if it is also in the id list, else the first listed
        // id; e.g. ids "a, b" with current "b" loads b.properties.
        val chosenId = projectIds.firstOrNull { it == currentProjectId } ?: projectIds.first()
        // The copy is renamed and given the fixed id, while folder, recents and export settings
        // carry over.
        val legacy = loadProject(File(legacyMetadataDir, "$chosenId.properties"), chosenId) ?: return null
        return legacy.copy(
            id = "workspace",
            name = "Workspace",
        )
    }

    private fun loadProject(file: File, fallbackId: String): LocalProject? {
        if (!file.exists()) return null
        val props = Properties()
        file.inputStream().use { props.load(it) }
        // A missing folder path points at the workspace folder inside rootDir.
        val folderPath = props.getProperty(PROP_FOLDER_PATH) ?: workspaceDir.absolutePath
        // Sorted by numeric suffix so recent.10 follows recent.2; keys with a non-numeric suffix
        // go last.
        val recentImages = props.stringPropertyNames()
            .filter { it.startsWith("recent.") }
            .sortedBy { it.removePrefix("recent.").toIntOrNull() ?: Int.MAX_VALUE }
            .mapNotNull { key -> props.getProperty(key) }
        // The id is always "workspace" whatever the file says; fallbackId only names a file
        // without a name entry.
        return LocalProject(
            id = "workspace",
            name = props.getProperty(PROP_NAME) ?: fallbackId,
            folderPath = folderPath,
            recentImages = recentImages,
            referenceImagePath = props.getProperty(PROP_REFERENCE)?.takeIf { it.isNotBlank() },
            exportDefaults = ProjectExportDefaults(
                exportFolderPath = props.getProperty(PROP_EXPORT_FOLDER)?.takeIf { it.isNotBlank() },
                fileNamePrefix = props.getProperty(PROP_FILE_PREFIX)?.takeIf { it.isNotBlank() } ?: "snapper",
            ),
        )
    }

    private fun saveProject(project: LocalProject) {
        val props = Properties().apply {
            setProperty(PROP_NAME, project.name)
            setProperty(PROP_FOLDER_PATH, project.folderPath)
            // Nulls are written as empty strings, which loadProject reads back as null, so the two
            // methods round-trip.
            setProperty(PROP_REFERENCE, project.referenceImagePath.orEmpty())
            setProperty(PROP_EXPORT_FOLDER, project.exportDefaults.exportFolderPath.orEmpty())
            setProperty(PROP_FILE_PREFIX, project.exportDefaults.fileNamePrefix)
            // Recents are renumbered from 0 on every save, matching the numeric sort in
            // loadProject.
            project.recentImages.forEachIndexed { index, path ->
                setProperty("recent.$index", path)
            }
        }
        // Replaces the whole file, so any key not set above is dropped.
        workspaceMetaFile.outputStream().use { props.store(it, "snapper workspace") }
    }

    private fun readLegacyProjectIds(): List<String> {
        if (!legacyIndexFile.exists()) return emptyList()
        val props = Properties()
        legacyIndexFile.inputStream().use { props.load(it) }
        // Comma-separated ids are trimmed and empty entries dropped, e.g. "a, ,b" gives [a, b].
        return props.getProperty(INDEX_PROP_IDS).orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun readLegacyCurrentProjectId(): String? {
        if (!legacyIndexFile.exists()) return null
        val props = Properties()
        legacyIndexFile.inputStream().use { props.load(it) }
        return props.getProperty(INDEX_PROP_CURRENT)?.trim()?.takeIf { it.isNotBlank() }
    }

    private companion object {
        const val PROP_NAME = "name"
        const val PROP_FOLDER_PATH = "folderPath"
        const val PROP_REFERENCE = "referenceImagePath"
        const val PROP_EXPORT_FOLDER = "exportFolderPath"
        const val PROP_FILE_PREFIX = "fileNamePrefix"

        const val INDEX_PROP_IDS = "projectIds"
        const val INDEX_PROP_CURRENT = "currentProjectId"
        private val imageExtensions = setOf("png", "jpg", "jpeg", "webp")
        /**
         * Subfolders of the workspace folder whose images loadWorkspaceFiles still lists.
         */
        val legacyBoardFolderNames = listOf("todo", "doing", "done")
        /**
         * Millisecond precision keeps exports made within one second from sharing a name.
         */
        val exportFileNameFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")
    }
}
