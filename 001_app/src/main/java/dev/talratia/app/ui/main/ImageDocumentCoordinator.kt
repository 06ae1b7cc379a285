/*
 * Holds the single open image document and publishes it to the UI as state flows. Pasting,
 * capturing, opening a file and applying a video frame all end in commit, which replaces the
 * image, spec, info, dirty state and video origin together. After each such change,
 * updateComparisonReference recomputes the comparison pane from the workspace's pinned reference
 * or the document's original picture. start must be called once with a scope; it begins edge-map
 * work and watches the project's reference path. Saving, sharing and copying read currentSnapshot
 * and the dirty flag to decide whether to reuse the current file or render a new one.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toPainter
import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.data.document.SnapperDocument
import dev.talratia.app.data.document.SnapperDocumentFileStore
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.domain.model.LocalProject
import dev.talratia.app.domain.repository.ImageFileDecoder
import dev.talratia.app.domain.usecase.ClipboardUseCase
import dev.talratia.app.domain.usecase.OpenFolderUseCase
import dev.talratia.app.domain.usecase.PngImageWriter
import dev.talratia.app.domain.usecase.RenderImageUseCase
import dev.talratia.app.domain.usecase.SaveImageWithMarkupUseCase
import dev.talratia.app.domain.usecase.ShareFileUseCase
import dev.talratia.app.video.VideoFrameFiles
import dev.talratia.app.video.VideoFrameOrigin
import dev.talratia.app.video.videoTime
import dev.talratia.uikit.LabeledValue
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ImageDocumentCoordinator(
    private val workspaceRepository: WorkspaceRepository,
    private val imageFileDecoder: ImageFileDecoder,
    private val saveImageWithMarkupUseCase: SaveImageWithMarkupUseCase,
    private val clipboardUseCase: ClipboardUseCase,
    private val openFolderUseCase: OpenFolderUseCase,
    private val shareFileUseCase: ShareFileUseCase,
    private val renderImageUseCase: RenderImageUseCase,
    private val appDispatchers: AppDispatchers,
    private val documentFiles: SnapperDocumentFileStore = SnapperDocumentFileStore(),
) {
    /**
     * Receives every new image in commit and null in clear, so the published edge map always
     * follows the open document.
     */
    private val edgeMaps = ActiveImageEdgeMap(appDispatchers.io)
    val imageEdgeMap = edgeMaps.map
    /**
     * Tracks the current file and whether unsaved changes exist. commit marks it clean and
     * markDirty or setDensity mark it dirty; the export paths read both values.
     */
    private val documentState = ImageDocumentState()
    private val _image = MutableStateFlow<Painter?>(null)
    private val _originalImage = MutableStateFlow<Painter?>(null)
    private val _hasImage = MutableStateFlow(false)
    /**
     * Reset to the same default value by clear.
     */
    private val _spec = MutableStateFlow(default)
    private val _info = MutableStateFlow<List<LabeledValue>>(emptyList())
    private val _comparisonReference = MutableStateFlow<ComparisonReferenceState?>(null)
    private val _editorSource = MutableStateFlow<EditorImageSource?>(null)
    val editorSource = _editorSource.asStateFlow()
    /**
     * Written together only by the reference collector in start and read by
     * updateComparisonReference; the painter is null when the path could not be loaded.
     */
    private var pinnedReferencePath: String? = null
    private var pinnedReferencePainter: Painter? = null
    /**
     * Set by commit and cleared by clear. It travels in each snapshot so saved documents and
     * rendered files keep the frame's origin.
     */
    private var videoOrigin: VideoFrameOrigin? = null
    private var referenceObservationJob: Job? = null

    val image = _image.asStateFlow()
    val originalImage = _originalImage.asStateFlow()
    val hasImage = _hasImage.asStateFlow()
    val spec = _spec.asStateFlow()
    val info = _info.asStateFlow()
    val comparisonReference = _comparisonReference.asStateFlow()
    val currentImagePath = documentState.currentPath

    fun start(scope: CoroutineScope) {
        // A second call returns here, so the edge-map work and the project observer are started
        // only once per coordinator.
        if (referenceObservationJob != null) return
        edgeMaps.start(scope)
        // Keeps the pinned reference image in sync with the current project.
        referenceObservationJob = scope.launch(appDispatchers.io) {
            workspaceRepository.currentProject
                .map { it.referenceImagePath }
                .distinctUntilChanged()
                .collectLatest { path ->
                    // A missing, non-file or undecodable path gives a null painter, which hides
                    // the pinned reference rather than failing the collector.
                    // The picture is loaded before either field changes, so the old picture is never
                    // shown under the new path.
                    val painter = loadPainter(path)
                    pinnedReferencePath = path
                    pinnedReferencePainter = painter
                    // Recomputed because the pinned picture may now win over, or give way to, the
                    // original image.
                    updateComparisonReference()
                }
        }
    }

    fun currentSnapshot(): ImageDocumentSnapshot? {
        // Returns null when nothing is loaded, and every export path then becomes a no-op.
        val source = _editorSource.value ?: return null
        // The dirty flag is copied at this moment, so later edits do not change a snapshot already
        // taken.
        return ImageDocumentSnapshot(source.image, _spec.value, documentState.currentFile, documentState.hasPendingChanges, videoOrigin)
    }

    fun markDirty() = documentState.markDirty()

    suspend fun pasteImage(): DocumentChange {
        // An empty clipboard is reported as an exception to the caller rather than as a
        // DocumentChange warning.
        val snapshot = clipboardUseCase.readImage()
            ?: throw IllegalArgumentException("В буфере обмена нет изображения. Скопируйте изображение и повторите вставку.")
        return applyCaptured(
            CapturedImage(
                snapshot,
                1f,
                imageInfo(snapshot, 1f, listOf(LabeledValue("Source:", "Clipboard"))),
                "paste_image",
            ),
        )
    }

    suspend fun applyCaptured(capturedImage: CapturedImage): DocumentChange {
        // A failed workspace save does not block the paste or capture. The image is still
        // committed without a file, and the error message, or a fallback text, is returned as a
        // warning.
        val rawImage = runCatching { workspaceRepository.saveRawImage(capturedImage.snapshot) }
        // When the raw save succeeds, that file becomes the document's current file through
        // commit.
        commit(capturedImage.snapshot, rawImage.getOrNull(), capturedImage.density, capturedImage.info)
        return DocumentChange(
            source = capturedImage.source,
            warning = rawImage.exceptionOrNull()?.let { error ->
                error.message ?: "Не удалось сохранить снимок в workspace."
            },
        )
    }

    fun openFile(file: File): DocumentChange {
        // The extension check ignores case, so "a.SNAPPER" also opens as a document.
        if (file.extension.equals("snapper", ignoreCase = true)) {
            val document = documentFiles.read(file)
            commit(
                document.image,
                null,
                document.density,
                imageInfo(
                    document.image,
                    document.density,
                    listOf(LabeledValue("File:", file.name)),
                    pixelsOnly = document.videoOrigin != null,
                ),
                document.videoOrigin,
            )
            // commit marked the document clean with no file. Marking it dirty makes save, share
            // and copy-path render a new image instead of looking for a file. The stored markup
            // goes back to the caller in the DocumentChange.
            documentState.markDirty()
            return DocumentChange(
                source = "open_document:${file.absolutePath}",
                markup = document.markup,
            )
        }

        val image = imageFileDecoder.decode(file)
        val videoFrameOrigin = VideoFrameFiles.origin(file)
        // Video frames are measured in pixels; other images use their stored or current density.
        val density = if (videoFrameOrigin != null) 1f else imageFileDecoder.readDensityFactor(file)
            ?: _spec.value.density.takeIf { it > 0f }
            ?: 1f
        // Decoding has already succeeded at this point, so an unreadable file throws before it is
        // added to recent images.
        workspaceRepository.registerRecentImage(file)
        commit(
            image,
            file,
            density,
            imageInfo(
                image,
                density,
                listOf(LabeledValue("File:", file.name), LabeledValue("Factor:", density.toString())),
                pixelsOnly = videoFrameOrigin != null,
            ),
            videoFrameOrigin,
        )
        return DocumentChange(source = "open_file:${file.absolutePath}")
    }

    fun saveDocument(file: File, snapshot: ImageDocumentSnapshot, markup: MarkupSnapshot) {
        // Writes only the file; the current file and the dirty flag stay unchanged.
        documentFiles.write(
            file,
            SnapperDocument(snapshot.image, snapshot.spec.density, markup, snapshot.videoOrigin),
        )
    }

    fun saveUpdateRecovery(snapshot: ImageDocumentSnapshot, markup: MarkupSnapshot): File {
        // Each recovery file gets a random UUID name inside workDir/update-recovery, so repeated
        // calls never overwrite one another.
        val directory = File(workspaceRepository.workDir(), "update-recovery").apply(File::mkdirs)
        val file = File(directory, "Before-update-${UUID.randomUUID()}.snapper")
        saveDocument(file, snapshot, markup)
        workspaceRepository.registerRecentImage(file)
        return file
    }

    /**
     * Throws IllegalArgumentException when the file has no frame origin. Decoding and registration
     * happen here, while applyVideoFrame only commits the result.
     */
    fun prepareVideoFrame(file: File): PreparedVideoFrame {
        val origin = requireNotNull(VideoFrameFiles.origin(file)) { "Источник кадра не найден." }
        val image = imageFileDecoder.decode(file)
        workspaceRepository.registerRecentImage(file)
        return PreparedVideoFrame(file, image, origin)
    }

    fun applyVideoFrame(frame: PreparedVideoFrame): DocumentChange {
        // Video frames always use density 1 and pixel-only measurements, so setDensity ignores
        // them later.
        commit(
            frame.image,
            frame.file,
            density = 1f,
            info = imageInfo(
                frame.image,
                density = 1f,
                leadingValues = listOf(
                    LabeledValue("Video frame:", videoTime(frame.origin.presentationTimeUs)),
                ),
                pixelsOnly = true,
            ),
            origin = frame.origin,
        )
        return DocumentChange("video_frame")
    }

    fun setDensity(density: Float) {
        // Pixel-only documents ignore density changes silently; only other documents reject a
        // non-positive value.
        if (_spec.value.pixelsOnly) return
        require(density > 0f) { "Density must be greater than zero" }
        // Setting the same density again does not make the document dirty.
        if (_spec.value.density != density) documentState.markDirty()
        _spec.value = _spec.value.copy(density = density)
        // DPI is the factor times BASE_DPI, so 2f shows 320.0. With no image loaded, only the
        // factor is listed.
        _info.value = _editorSource.value?.image?.let { image ->
            imageInfo(
                image,
                density,
                listOf(
                    LabeledValue("Factor:", density.toString()),
                    LabeledValue("DPI:", (density * BASE_DPI).toString()),
                ),
            )
        } ?: listOf(LabeledValue("Factor:", density.toString()))
    }

    /**
     * resolveSaveImageFile decides whether to render. When it does, saveRendered also makes the
     * saved file current and clean.
     */
    suspend fun save(elements: List<MarkupElement>, color: Color): File? =
        resolveSaveImageFile(
            currentFile = documentState.currentFile,
            hasPendingChanges = documentState.hasPendingChanges,
            saveCurrentImage = { saveRendered(elements, color) },
        )

    fun share(elements: List<MarkupElement>, color: Color) {
        val shareFile = resolveShareImageFile(
            currentFile = documentState.currentFile,
            hasPendingChanges = documentState.hasPendingChanges,
            renderCurrentImage = { renderTemporary(elements, color) },
        ) ?: return
        // A rendered temporary file stays on disk until the JVM exits rather than being deleted
        // right after the share call.
        if (shareFile.temporary) shareFile.file.deleteOnExit()
        shareFileUseCase.share(shareFile.file)
    }

    fun copyImage(elements: List<MarkupElement>, color: Color) {
        val document = currentSnapshot() ?: return
        clipboardUseCase.copy(document.spec.density, document.image, elements, color)
    }

    suspend fun copyImagePath(elements: List<MarkupElement>, color: Color) {
        // The current file is reused only when there are no pending changes and it still exists on
        // disk. Otherwise a rendered save is made, and when nothing is loaded no path is copied.
        val file = documentState.currentFile
            .takeUnless { documentState.hasPendingChanges || it == null || !it.exists() }
            ?: saveRendered(elements, color)
        if (file != null) clipboardUseCase.copy(file.absolutePath)
    }

    fun copyInfo(values: List<LabeledValue>) = clipboardUseCase.copy(values)

    fun renderTemporary(elements: List<MarkupElement>, color: Color): File? =
        currentSnapshot()?.let { renderTemporary(it, elements, color) }

    internal fun renderTemporary(
        snapshot: ImageDocumentSnapshot,
        elements: List<MarkupElement>,
        color: Color,
    ): File {
        // A render failure is rethrown here. The timestamp has one-second resolution, and
        // createTempFile adds its own unique part, so calls within the same second get different
        // files.
        val rendered = renderImageUseCase.render(snapshot.spec.density, snapshot.image, elements, color).getOrThrow()
        val suffix = LocalDateTime.now().format(FILE_NAME_FORMATTER)
        return File.createTempFile("snapper_rendered_${suffix}_", ".png").also { file ->
            PngImageWriter.write(rendered, file, snapshot.spec.density, physicalDensityKnown = !snapshot.spec.pixelsOnly)
        }
    }

    suspend fun currentWorkspaceName(): String = workspaceRepository.currentProjectSnapshot().name

    fun openWorkspaceFolder() = openFolderUseCase.openFolder(workspaceRepository.workDir().absolutePath)

    fun importReferenceImage(file: File): File = workspaceRepository.importReferenceImage(file)

    fun setReferenceImage(filePath: String?) = workspaceRepository.setReferenceImage(filePath)

    fun clear() {
        // Resets every flow and the edge map. With no original image left, only a pinned reference
        // can remain in the comparison pane, because the current path is now null.
        edgeMaps.setImage(null)
        _editorSource.value = null
        videoOrigin = null
        documentState.clear()
        _image.value = null
        _originalImage.value = null
        _hasImage.value = false
        _spec.value = default
        _info.value = emptyList()
        updateComparisonReference()
    }

    private suspend fun saveRendered(elements: List<MarkupElement>, color: Color): File? {
        val document = currentSnapshot() ?: return null
        val saved = saveImageWithMarkupUseCase(
            snapshot = document.image,
            elements = elements,
            factor = document.spec.density,
            color = color,
            physicalDensityKnown = !document.spec.pixelsOnly,
        )
        // Attaches the frame origin to the saved file, the same kind of origin that openFile and
        // prepareVideoFrame read through VideoFrameFiles.origin.
        document.videoOrigin?.let { origin -> VideoFrameFiles.writeOrigin(saved, origin) }
        // The saved file becomes current and clean, so a following save or path copy can reuse it.
        documentState.markClean(saved)
        workspaceRepository.refresh()
        // Needed because the current path changed and may now equal the pinned reference path.
        updateComparisonReference()
        return saved
    }

    private fun commit(
        snapshot: BufferedImage,
        file: File?,
        density: Float,
        info: List<LabeledValue>,
        origin: VideoFrameOrigin? = null,
    ) {
        // One painter is shared by the editor source, image and originalImage, so all three show
        // the same picture right after a commit.
        val imagePainter = snapshot.toPainter()
        edgeMaps.setImage(snapshot)
        _editorSource.value = EditorImageSource(snapshot, imagePainter)
        // The file may be null, as for pastes whose raw save failed and for opened documents.
        documentState.markClean(file)
        _hasImage.value = true
        videoOrigin = origin
        // A video origin alone decides pixelsOnly, and that flag later locks density and hides dp
        // values.
        _spec.value = ImageSpec(snapshot.width, snapshot.height, density, origin != null)
        _info.value = info
        _image.value = imagePainter
        _originalImage.value = imagePainter
        // Runs last so the comparison sees the new current file and original image.
        updateComparisonReference()
    }

    private fun loadPainter(path: String?): Painter? {
        if (path.isNullOrBlank()) return null
        return runCatching {
            val file = File(path)
            // Missing paths and directories give null, and runCatching turns decoder exceptions
            // into null as well.
            if (!file.exists() || !file.isFile) return@runCatching null
            imageFileDecoder.decode(file).toPainter()
        }.getOrNull()
    }

    private fun updateComparisonReference() {
        val currentPath = documentState.currentFile?.absolutePath
        // The pinned reference wins unless it is the open file itself, and then the original image
        // is shown. Example: pinned "/w/ref.png" while "/w/ref.png" is open falls back to the
        // original image. The plain string comparison means a stored relative path never matches
        // an absolute one.
        val resolvedReference = when {
            pinnedReferencePath != null &&
                pinnedReferencePath != currentPath &&
                pinnedReferencePainter != null -> ComparisonReferenceState(
                    painter = requireNotNull(pinnedReferencePainter),
                    title = "Reference image",
                    subtitle = File(requireNotNull(pinnedReferencePath)).name,
                    sourceLabel = "Pinned from workspace",
                    isPinned = true,
                )

            _originalImage.value != null -> ComparisonReferenceState(
                painter = requireNotNull(_originalImage.value),
                title = "Original image",
                subtitle = documentState.currentFile?.name ?: "Current source",
                sourceLabel = "Before markup",
                isPinned = false,
            )

            else -> null
        }
        _comparisonReference.value = resolvedReference
    }

    /**
     * Example: width 1080 at density 2.5 gives a WidthDp of 432.0. Pixel-only images list a
     * measurement note instead of dp values.
     */
    private fun imageInfo(
        image: BufferedImage,
        density: Float,
        leadingValues: List<LabeledValue>,
        pixelsOnly: Boolean = false,
    ) = buildList {
        addAll(leadingValues)
        add(LabeledValue("Width:", image.width.toString()))
        add(LabeledValue("Height:", image.height.toString()))
        if (!pixelsOnly) {
            add(LabeledValue("WidthDp:", (image.width / density).toString()))
            add(LabeledValue("HeightDp:", (image.height / density).toString()))
        } else {
            add(LabeledValue("Measurements:", "px · video frame"))
        }
    }

    private companion object {
        /**
         * The DPI shown by setDensity is this value times the factor.
         */
        const val BASE_DPI = 160f
        val FILE_NAME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
    }

}
