/*
 * Holds the one image being viewed and marked up, and publishes it to the UI through read-only
 * state flows: painters, a size and density spec, info rows and a comparison reference. Images
 * come in through pasteImage, applyCaptured or openFile. Each of these ends in commit, which swaps
 * the raw bitmap, marks the document clean against its backing file and refreshes every flow.
 * Exports read currentSnapshot and either reuse the backing file or render the markup again. start
 * must run once with a scope before a pinned workspace reference can appear in the comparison.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toPainter

import dev.talratia.app.coroutines.AppDispatchers
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.domain.repository.ImageFileDecoder
import dev.talratia.app.domain.usecase.ClipboardUseCase
import dev.talratia.app.domain.usecase.OpenFolderUseCase
import dev.talratia.app.domain.usecase.PngImageWriter
import dev.talratia.app.domain.usecase.RenderImageUseCase
import dev.talratia.app.domain.usecase.SaveImageWithMarkupUseCase
import dev.talratia.app.domain.usecase.ShareFileUseCase
import dev.talratia.uikit.LabeledValue

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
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
) {
    /**
     * Tracks the backing file and the pending-changes flag that save, share and copyImagePath use
     * to decide whether rendering is needed.
     */
    private val documentState = ImageDocumentState()
    private val _image = MutableStateFlow<Painter?>(null)
    private val _originalImage = MutableStateFlow<Painter?>(null)
    private val _hasImage = MutableStateFlow(false)
    /**
     * Starts at default, and clear resets it to the same value.
     */
    private val _spec = MutableStateFlow(default)
    private val _info = MutableStateFlow<List<LabeledValue>>(emptyList())
    private val _comparisonReference = MutableStateFlow<ComparisonReferenceState?>(null)

    /**
     * The raw bitmap without markup. While it is null, currentSnapshot returns null and every
     * export returns early.
     */
    private var sourceImage: BufferedImage? = null
    /**
     * Written by the observer coroutine on the io dispatcher, and read by
     * updateComparisonReference from whatever thread calls commit, clear or saveRendered.
     */
    private var pinnedReferencePath: String? = null
    private var pinnedReferencePainter: Painter? = null
    private var referenceObservationJob: Job? = null

    private companion object {
        // Density factor 1.0 corresponds to this DPI.
        const val BASE_DPI = 160f
        /**
         * Second resolution only. Distinct temp names come from the random part that
         * createTempFile inserts.
         */
        val FILE_NAME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
    }

    val image: StateFlow<Painter?> = _image.asStateFlow()
    val originalImage: StateFlow<Painter?> = _originalImage.asStateFlow()
    val hasImage: StateFlow<Boolean> = _hasImage.asStateFlow()
    val spec: StateFlow<ImageSpec> = _spec.asStateFlow()
    val info: StateFlow<List<LabeledValue>> = _info.asStateFlow()
    val comparisonReference: StateFlow<ComparisonReferenceState?> = _comparisonReference.asStateFlow()
    val currentImagePath: StateFlow<String?> = documentState.currentPath

    fun start(scope: CoroutineScope) {
        // Repeated calls do nothing. The job is never reset, so a second scope is ignored even if
        // the first one was cancelled.
        if (referenceObservationJob != null) return
        referenceObservationJob = scope.launch(appDispatchers.io) {
            workspaceRepository.currentProject
                .map { it.referenceImagePath }
                .distinctUntilChanged()
                .collectLatest { path ->
                    pinnedReferencePath = path
                    // collectLatest cancels a decode still running when the path changes again. A
                    // null painter (blank, missing or undecodable path) disables the pinned
                    // branch.
                    pinnedReferencePainter = loadPainter(path)
                    updateComparisonReference()
                }
        }
    }

    /**
     * Returns null when nothing is loaded, otherwise the raw bitmap paired with the current spec,
     * file and dirty flag.
     */
    fun currentSnapshot(): ImageDocumentSnapshot? {
        val snapshot = sourceImage ?: return null
        return ImageDocumentSnapshot(
            image = snapshot,
            spec = _spec.value,
            file = documentState.currentFile,
            hasPendingChanges = documentState.hasPendingChanges,
        )
    }

    fun markDirty() {
        documentState.markDirty()
    }

    /**
     * Clipboard images always get density 1. A clipboard without an image throws
     * IllegalArgumentException before any state changes.
     */
    suspend fun pasteImage(): DocumentChange {
        val image = clipboardUseCase.readImage()
            ?: throw IllegalArgumentException("В буфере обмена нет изображения. Скопируйте изображение и повторите вставку.")
        return applyCaptured(
            CapturedImage(
                snapshot = image,
                density = 1f,
                info = imageInfo(image, 1f, listOf(LabeledValue("Source:", "Clipboard"))),
                source = "paste_image",
            )
        )
    }

    suspend fun applyCaptured(capturedImage: CapturedImage): DocumentChange {
        // A failed workspace write does not stop the commit. The image is shown with a null file,
        // and the error message comes back as the warning, so later saves and shares must render.
        val persistedFile = runCatching {
            workspaceRepository.saveRawImage(capturedImage.snapshot)
        }
        commit(
            snapshot = capturedImage.snapshot,
            file = persistedFile.getOrNull(),
            density = capturedImage.density,
            info = capturedImage.info,
        )
        return DocumentChange(
            source = capturedImage.source,
            warning = persistedFile.exceptionOrNull()?.let { it.message ?: "Не удалось сохранить снимок в workspace." },
        )
    }

    fun openFile(file: File): DocumentChange {
        val decodedImage = imageFileDecoder.decode(file)
        // Density comes from the file's own factor first, then the current positive spec density,
        // then 1. For example, a file without a factor opened while the density is 2 keeps 2.
        val density = imageFileDecoder.readDensityFactor(file)
            ?: _spec.value.density.takeIf { it > 0f }
            ?: 1f
        val infoValues = imageInfo(
            snapshot = decodedImage,
            density = density,
            leadingValues = listOf(
                LabeledValue("File:", file.name),
                LabeledValue("Factor:", density.toString()),
            )
        )
        // Runs only after decoding succeeded, so a decode exception leaves both the recent list
        // and the document untouched.
        workspaceRepository.registerRecentImage(file)
        commit(
            snapshot = decodedImage,
            file = file,
            density = density,
            info = infoValues,
        )
        return DocumentChange(source = "open_file:${file.absolutePath}")
    }

    /**
     * Only a real change marks the document dirty, so setting the same value keeps it clean.
     */
    fun setDensity(density: Float) {
        require(density > 0f) { "Density must be greater than zero" }
        if (_spec.value.density != density) {
            documentState.markDirty()
        }
        _spec.value = _spec.value.copy(density = density)
        // Rebuilds the info rows, dropping any File row from openFile. DPI is density × 160, so 2
        // shows "320.0", and a 1080 px width shows WidthDp 540.0.
        sourceImage?.let { snapshot ->
            _info.value = imageInfo(
                snapshot = snapshot,
                density = density,
                leadingValues = listOf(
                    LabeledValue("Factor:", density.toString()),
                    LabeledValue("DPI:", (density * BASE_DPI).toString()),
                )
            )
        } ?: run {
            // With no image loaded, only the factor row remains.
            _info.value = listOf(LabeledValue("Factor:", density.toString()))
        }
    }

    suspend fun save(elements: List<MarkupElement>, color: Color): File? {
        // saveRendered runs only if resolveSaveImageFile invokes the lambda. When it does, it also
        // marks the document clean against the new file.
        return resolveSaveImageFile(
            currentFile = documentState.currentFile,
            hasPendingChanges = documentState.hasPendingChanges,
            renderAndSave = { saveRendered(elements, color) },
        )
    }

    fun share(elements: List<MarkupElement>, color: Color) {
        val file = resolveShareImageFile(
            currentFile = documentState.currentFile,
            hasPendingChanges = documentState.hasPendingChanges,
            renderTemporary = { renderTemporary(elements, color) },
        ) ?: return
        // Temporary renders stay on disk until the JVM exits, not just until the share call
        // returns.
        if (file.temporary) {
            file.file.deleteOnExit()
        }
        shareFileUseCase.share(file.file)
    }

    fun copyImage(elements: List<MarkupElement>, color: Color) {
        val snapshot = currentSnapshot() ?: return
        clipboardUseCase.copy(
            dpiScale = snapshot.spec.density,
            imageSnapshot = snapshot.image,
            markups = elements,
            baseColor = color,
        )
    }

    suspend fun copyImagePath(elements: List<MarkupElement>, color: Color) {
        val existingFile = documentState.currentFile
        // The existing file is reused only when there are no pending changes and it still exists
        // on disk. Otherwise a fresh save happens, and with nothing loaded that yields null, so
        // nothing is copied.
        val file = if (!documentState.hasPendingChanges && existingFile?.exists() == true) {
            existingFile
        } else {
            saveRendered(elements, color)
        }
        file?.let { clipboardUseCase.copy(it.absolutePath) }
    }

    fun copyInfo(values: List<LabeledValue>) {
        clipboardUseCase.copy(values)
    }

    fun renderTemporary(elements: List<MarkupElement>, color: Color): File? {
        val snapshot = currentSnapshot() ?: return null
        // getOrThrow passes render failures to the caller before any temp file is created.
        val rendered = renderImageUseCase.render(
            dpiScale = snapshot.spec.density,
            imageSnapshot = snapshot.image,
            markups = elements,
            baseColor = color,
        ).getOrThrow()
        val timestamp = LocalDateTime.now().format(FILE_NAME_FORMATTER)
        // The file stays in the temp directory. Only share schedules its deletion.
        val file = File.createTempFile("snapper_rendered_${timestamp}_", ".png")
        PngImageWriter.write(rendered, file, snapshot.spec.density)
        return file
    }

    suspend fun currentWorkspaceName(): String {
        return workspaceRepository.currentProjectSnapshot().name
    }

    fun openWorkspaceFolder() {
        openFolderUseCase.openFolder(workspaceRepository.workDir().absolutePath)
    }

    fun setReferenceImage(filePath: String?) {
        workspaceRepository.setReferenceImage(filePath)
    }

    fun clear() {
        // The pinned reference is kept, so after clearing, the comparison can still show the
        // pinned image.
        sourceImage = null
        documentState.clear()
        _image.value = null
        _originalImage.value = null
        _hasImage.value = false
        _spec.value = default
        _info.value = emptyList()
        updateComparisonReference()
    }

    private suspend fun saveRendered(elements: List<MarkupElement>, color: Color): File? {
        val snapshot = currentSnapshot() ?: return null
        val file = saveImageWithMarkupUseCase.invoke(
            imageSnapshot = snapshot.image,
            markups = elements,
            dpiScale = snapshot.spec.density,
            baseColor = color,
        )
        // The saved file becomes the current file, so a following copyImagePath or share can reuse
        // it without rendering again.
        documentState.markClean(file)
        workspaceRepository.refresh()
        // The current file just changed, and it may now equal the pinned path, which hides the
        // pinned reference.
        updateComparisonReference()
        return file
    }

    private fun commit(
        snapshot: BufferedImage,
        file: File?,
        density: Float,
        info: List<LabeledValue>,
    ) {
        // The same painter backs both image and originalImage, so the original stays the unmarked
        // bitmap.
        val painter = snapshot.toPainter()
        sourceImage = snapshot
        documentState.markClean(file)
        _hasImage.value = true
        _spec.value = ImageSpec(
            widthPx = snapshot.width,
            heightPx = snapshot.height,
            density = density,
        )
        _info.value = info
        _image.value = painter
        _originalImage.value = painter
        updateComparisonReference()
    }

    private fun loadPainter(path: String?): Painter? {
        if (path.isNullOrBlank()) return null
        // Decode errors are swallowed here and become null, the same as a missing file.
        return runCatching {
            File(path)
                .takeIf { it.exists() && it.isFile }
                ?.let(imageFileDecoder::decode)
                ?.toPainter()
        }.getOrNull()
    }

    private fun updateComparisonReference() {
        val currentFile = documentState.currentFile
        val pinnedPath = pinnedReferencePath
        val pinnedPainter = pinnedReferencePainter
        val originalPainter = _originalImage.value

        // The pinned reference wins unless it is the file on screen, since comparing an image with
        // itself is pointless. With /w/a.png both pinned and open, the original branch is used.
        // The check compares absolute path strings, so a relative pinned path never matches.
        val state = when {
            pinnedPath != null && pinnedPath != currentFile?.absolutePath && pinnedPainter != null -> {
                ComparisonReferenceState(
                    painter = pinnedPainter,
                    title = "Reference image",
                    subtitle = File(pinnedPath).name,
                    sourceLabel = "Pinned from workspace",
                    isPinned = true,
                )
            }

            // This branch also applies to pasted images with no file, which get the "Current
            // source" subtitle.
            originalPainter != null -> {
                ComparisonReferenceState(
                    painter = originalPainter,
                    title = "Original image",
                    subtitle = currentFile?.name ?: "Current source",
                    sourceLabel = "Before markup",
                    isPinned = false,
                )
            }

            else -> null
        }

        _comparisonReference.value = state
    }

    private fun imageInfo(
        snapshot: BufferedImage,
        density: Float,
        leadingValues: List<LabeledValue>,
    ): List<LabeledValue> = buildList {
        addAll(leadingValues)
        add(LabeledValue("Width:", snapshot.width.toString()))
        add(LabeledValue("Height:", snapshot.height.toString()))
        // Dp is px / density, so 1080 px at 2.5 gives "432.0". This depends on density being
        // positive, which setDensity requires.
        add(LabeledValue("WidthDp:", (snapshot.width / density).toString()))
        add(LabeledValue("HeightDp:", (snapshot.height / density).toString()))
    }
}
