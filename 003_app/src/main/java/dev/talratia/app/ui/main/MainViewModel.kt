/*
 * Holds the state behind the main screen of a desktop tool that captures screenshots from Android
 * devices, lets the user draw markup on them, and saves or copies the result. Toolbar clicks
 * arrive in onClick as string names, and each name is sent to a handler: capture, open, save,
 * copy, tool choice, undo, redo or delete. Each markup edit is first recorded through
 * saveHistoryState and then replaces the lines flow, which lets undo and redo bring back earlier
 * lists. A capture resets the markup and the history, then publishes the picture, its size and its
 * density through spec, info and image. The toolbar is rebuilt from the current state whenever the
 * selection or the active tool changes, and again after each capture.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.ShapeLine
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.outlined.Camera
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toPainter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.ddmlib.IDevice
import dev.talratia.adb.Facade
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.domain.usecase.ClipboardUseCase
import dev.talratia.app.domain.usecase.OpenFolderUseCase
import dev.talratia.app.domain.usecase.SaveImageWithMarkupUseCase
import dev.talratia.uikit.IconToolbarItem
import dev.talratia.uikit.LabeledValue
import dev.talratia.uikit.SeparatorToolbarItem
import dev.talratia.uikit.ToolbarItem
import dev.talratia.uikit.ToolbarState
import java.awt.Color
import java.awt.FileDialog
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.w3c.dom.Node

/**
 * One instance implements the toolbar, info and zoom contracts of the UI. darkMode is passed in
 * from outside, so toggling it here changes the value for every collector of that flow.
 */
class MainViewModel(
    private val facade: Facade,
    private val saveImageWithMarkupUseCase: SaveImageWithMarkupUseCase,
    private val darkMode: MutableStateFlow<Boolean>,
    private val workspaceRepository: WorkspaceRepository,
    private val clipboardUseCase: ClipboardUseCase,
    private val openFolderUseCase: OpenFolderUseCase
) : ViewModel(), ToolbarState, InfoState, ZoomState {

    /**
     * Lists the names of the connected devices only once, the first time something collects it,
     * and starts as an empty list. Devices plugged in later do not appear, because the flow emits
     * a single value.
     */
    val state : StateFlow<List<String>> = flow {
        emit(facade.getDevices().map { it.name })
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Shared flow with no replay: only collectors already subscribed when a picture is emitted
     * receive it.
     */
    val image : MutableSharedFlow<Painter> = MutableSharedFlow()
    /**
     * Set on capture. Saving, copying and the enabled state of the save and copy buttons all
     * depend on it being non-null.
     */
    private var lastSnapshot: BufferedImage? = null
    override val info = MutableStateFlow<List<LabeledValue>>(emptyList())
    /**
     * Zoom factor of the preview. It starts at 1 and moves in steps of 0.1 through zoomIn and
     * zoomOut.
     */
    val zoom = MutableStateFlow<Float>(1f)

    // Разметка: набор нарисованных элементов
    val lines = MutableStateFlow<List<MarkupElement>>(emptyList())

    // Выбранный элемент для удаления
    val selectedLineId = MutableStateFlow<String?>(null)

    // Активный инструмент рисования (например, "rule", "arrow" и т.д.)
    val activeTool = MutableStateFlow("rule")

    // История действий разметки
    private val markupHistory = MarkupHistory()

    // Состояние кнопок (для обновления UI)
    val canUndo = MutableStateFlow(false)
    val canRedo = MutableStateFlow(false)

    /**
     * Compose state list, so the info panel recomposes when the device properties are cleared and
     * refilled.
     */
    override val deviceInfo = mutableStateListOf<LabeledValue>()

    // Общий flow для плотности изображения (масштаб в px per dp)
    val spec = MutableStateFlow(default)

    // Общий flow для цвета рисования маркировки
    val paintColor = MutableStateFlow<Color>(Color.RED) // Красный цвет по умолчанию

    /**
     * Shared by every toolbar item; the item's name picks the action, and a name with no branch
     * does nothing. Choosing a tool only changes activeTool, and that change rebuilds the toolbar
     * through the subscription in init.
     */
    val onClick: (String) -> Unit = { name: String ->
        when (name) {
            "capture" -> captureImage()
            "open" -> openImage()
            "open_folder" -> openWorkSpaceFolder()
            "save" -> saveImage()
            "copy" -> copyImageToClipboard()
            // Обработка нажатий инструментов
            "rule", "arrow", "free_hand" -> activeTool.value = name
            "undo" -> performUndo()
            "redo" -> performRedo()
            // Обработка кнопки удаления
            "delete" -> deleteSelectedLine()
            "theme" -> darkMode.value = !darkMode.value
            "color_picker" -> {
                // Runs colorPickerJob in a coroutine on the IO dispatcher, so the click handler
                // returns at once.
                viewModelScope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.IO) {
                        colorPickerJob()
                    }
                }
            }
        }
    }

    /**
     * Compose state list read by the toolbar. updateToolbar replaces its whole content each time.
     */
    override val items: MutableList<ToolbarItem> = mutableStateListOf()

    init {
        // Подписываемся на изменения selectedLineId и activeTool
        viewModelScope.launch {
            // Both inputs are state flows, so combine emits at once with their current values.
            // That builds the toolbar for the first time, and it is rebuilt on every later change
            // because the delete button's enabled state and the tool buttons' selected state
            // depend on these two values.
            selectedLineId.combine(activeTool) { id, tool ->
                id to tool
            }.collect { (selectedId, currentTool) ->
                updateToolbar()
            }
        }
    }

    private fun openWorkSpaceFolder() {
        openFolderUseCase.openFolder(workspaceRepository.workDir().absolutePath)
    }

    // Удаление выбранной линии
    private fun deleteSelectedLine() {
        // With nothing selected there is nothing to delete.
        val selectedId = selectedLineId.value ?: return
        // Drops every element with the selected id. If no element matches, an identical list is
        // still recorded in the history.
        val newElements = lines.value.filter { it.id != selectedId }

        // Сохраняем новое состояние в историю ПЕРЕД применением
        saveHistoryState(newElements)

        // Применяем новое состояние линий
        lines.value = newElements

        // Снимаем выделение
        selectedLineId.value = null
    }

    // Операция Undo
    private fun performUndo() {
        // When the history gives back no list, nothing changes. Otherwise the restored list is
        // emitted and the selection is cleared, because the selected id may not exist in that
        // list. The undo and redo flags are refreshed afterwards.
        markupHistory.undo()?.let { newElements ->
            viewModelScope.launch {
                lines.emit(newElements)
                selectedLineId.emit(null)
                updateHistoryButtons()
            }
        }
    }

    // Операция Redo
    private fun performRedo() {
        // Mirror of performUndo. The list from redo replaces the markup, the selection is reset
        // and the button flags are refreshed.
        markupHistory.redo()?.let { newElements ->
            viewModelScope.launch {
                lines.emit(newElements)
                selectedLineId.emit(null)
                updateHistoryButtons()
            }
        }
    }

    // Сохранить текущее состояние элементов разметки в историю
    private fun saveHistoryState(newElements: List<MarkupElement>) {
        // Records the list that is about to be shown, then recomputes canUndo and canRedo from the
        // history.
        markupHistory.saveState(newElements)
        updateHistoryButtons()
    }

    // Обновить состояние включения/отключения кнопок Undo/Redo
    private fun updateHistoryButtons() {
        canUndo.value = markupHistory.canUndo()
        canRedo.value = markupHistory.canRedo()
    }

    // Добавление нового элемента разметки
    fun addMarkupElement(element: MarkupElement) {
        // Builds a new list instead of changing the old one, so the state flow publishes a
        // distinct value. The history is updated at once, while the list itself is emitted from a
        // launched coroutine.
        val newElements = lines.value + element
        saveHistoryState(newElements) // Сохраняем новое состояние в историю
        viewModelScope.launch {
            lines.emit(newElements)
        }
    }

    // Обновление существующего элемента разметки (например, точек рисования или текста)
    fun updateMarkupElement(element: MarkupElement) {
        // Replaces the element whose id matches and keeps the order. An id that is not present
        // leaves the list as it was, but a history entry is still added.
        val newElements = lines.value.map {
            if (it.id == element.id) element else it
        }
        saveHistoryState(newElements) // Сохраняем новое состояние в историю
        viewModelScope.launch {
            lines.emit(newElements)
        }
    }

    override fun zoomIn() {
        // There is no upper limit; each call adds 0.1.
        zoom.value += 0.1f
    }

    override fun zoomOut() {
        // The zoom never drops below 0.1. For example, from 0.15, subtracting 0.1 gives 0.05,
        // which is raised back to 0.1.
        zoom.value = (zoom.value - 0.1f).coerceAtLeast(0.1f)
    }

    private fun updateToolbar() {
        // Clears the list and refills it from getList, which reads the current snapshot, selection
        // and tool.
        items.clear()
        items.addAll(getList())
    }

    private fun prepareDeviceInfo(device: IDevice) {
        // Runs in its own coroutine, so the capture goes on without waiting for the device
        // properties.
        viewModelScope.launch  {
            prepareDeviceInfoJob(device)
        }
    }

    fun captureImage() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val devices = facade.getDevices()
                // Only the first device is used. first() throws on an empty list; the catch below
                // prints the error and the capture stops.
                val device = devices.first()
                prepareDeviceInfo(device)
                val snapshot = facade.capture()
                lastSnapshot = snapshot
                // Сразу очищаем разметку, установив пустой список элементов, без истории
                lines.emit(emptyList())
                selectedLineId.emit(null) // Также сбрасываем выделение
                markupHistory.clear() // Очищаем историю при новом снимке
                updateHistoryButtons() // Обновляем состояние кнопок

                // Размеры и плотность нового снимка
                val density = device.density / 160f
                // The density factor is dpi over 160. For example, a 480 dpi device gives 3.0, so
                // a 1080 px wide capture is 360 dp wide in the info list.
                spec.emit(
                    ImageSpec(snapshot.width, snapshot.height, density)
                )

                // info is a state flow, so tryEmit replaces the values shown in the panel.
                info.tryEmit(
                    listOf(
                        LabeledValue("DPI:", "${device.density}"),
                        LabeledValue("Factor (x):", "${density}"),
                        LabeledValue("Width:", "${snapshot.width}"),
                        LabeledValue("Height:", "${snapshot.height}"),
                        LabeledValue("WidthDp:", "${snapshot.width / density}"),
                        LabeledValue("HeightDp:", "${snapshot.height / density}")
                    )
                )
                // The picture is published after its size, density and info.
                image.emit(snapshot.toPainter())
                updateToolbar() // Вызываем updateToolbar здесь, так как изменились данные для кнопок
            } catch (ex: Exception) {
                // Failures are only printed. If the failure happens after the markup reset, the
                // markup and history are already cleared while the old picture stays.
                ex.printStackTrace()
            }
        }
    }

    fun openImage() {
        val fileDialog = FileDialog(null as Frame?, "Open Image", FileDialog.LOAD)
        // A LOAD FileDialog is modal, so this call blocks until the user picks a file or cancels.
        fileDialog.isVisible = true
        val file = fileDialog.file
        val directory = fileDialog.directory
        // On cancel, file is null and the method returns without any change.
        if (file == null || directory == null) return

        val selectedFile = File(directory, file)

        openFile(selectedFile)
    }

    fun openFile(selectedFile: File) {
        // The file is read on the IO dispatcher, off the thread that showed the dialog.
        viewModelScope.launch(Dispatchers.IO) {
            openFileJob(selectedFile)
        }
    }

    // Попытаться прочитать DPI напрямую из метадаты изображения (PNG / JPEG)
    internal fun readDensityFromImageFile(file: File): Float? {
        // Returns a density factor, dpi over 160, or null when the file has no density this code
        // can read. Any error while opening or reading is printed and gives null.
        try {
            ImageIO.createImageInputStream(file).use { iis ->
                val readers = ImageIO.getImageReaders(iis)
                // No reader exists for this format, so there is no density.
                if (!readers.hasNext()) return null
                val reader = readers.next()
                reader.setInput(iis)
                try {
                    // Only the metadata of the first image, index 0, is examined.
                    val metadata = reader.getImageMetadata(0)

                    // PNG
                    val format = "javax_imageio_png_1.0"
                    // PNG is tried first. For example, a pHYs chunk of 3780 pixels per meter gives
                    // about 96.0 dpi, which is a factor of about 0.6.
                    if (metadata.isStandardMetadataFormatSupported || metadata.nativeMetadataFormatName == format) {
                        try {
                            val root = metadata.getAsTree(format)
                            val dpi = parsePngDpi(root)
                            if (dpi != null) return dpi / 160f
                        } catch (_: Exception) {
                        }
                    }

                    // JPEG JFIF app0
                    val jpegFormat = "javax_imageio_jpeg_image_1.0"
                    // JPEG comes next. For example, a JFIF Xdensity of 320 with resUnits 1 gives
                    // 320 dpi, which is a factor of 2.0.
                    if (metadata.nativeMetadataFormatName == jpegFormat) {
                        try {
                            val root = metadata.getAsTree(jpegFormat)
                            val dpi = parseJpegDpi(root)
                            if (dpi != null) return dpi / 160f
                        } catch (_: Exception) {
                        }
                    }

                    // Читаем дерево нативного формата
                    metadata.getAsTree(metadata.nativeMetadataFormatName ?: "")
                    // нет универсального способа вытащить DPI из класса XMP/другого формата
                    return null
                } finally {
                    try {
                        // The reader is released whether or not a density was found. Errors from
                        // dispose are ignored.
                        reader.dispose()
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    // Парсеры для DOM дерева, возвращаемого ImageMetadata
    private fun parsePngDpi(node: Node?): Float? {
        if (node == null) return null

        // Depth-first search. The first pHYs node measured in meters ends the search, and only the
        // X axis value is used.
        fun traverse(n: Node?): Float? {
            if (n == null) return null
            when (n.nodeName) {
                "pHYs" -> {
                    // attributes: pixelsPerUnitXAxis, pixelsPerUnitYAxis, unitSpecifier ("meter")
                    val attrs = n.attributes
                    val x = attrs?.getNamedItem("pixelsPerUnitXAxis")
                    val unit = attrs?.getNamedItem("unitSpecifier")
                    if (x != null && unit != null) {
                        try {
                            // For example, 3780 * 0.0254 = 96.012 dpi. A non-numeric value throws,
                            // the error is ignored, and the search continues into the children.
                            val ppm = x.nodeValue.toInt()
                            val u = unit.nodeValue
                            // Together the two checks accept "meter" in any letter case; any other
                            // unit gives no value.
                            if (u == "Meter" || u.equals("meter", ignoreCase = true)) {
                                // ppm -> dpi = ppm * 0.0254
                                return (ppm * 0.0254f)
                            }
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            // Children are searched in document order, and the first hit is returned unchanged up
            // the recursion.
            var child = n.firstChild
            while (child != null) {
                val found = traverse(child)
                if (found != null) return found
                child = child.nextSibling
            }
            return null
        }

        return traverse(node)
    }

    private fun parseJpegDpi(node: Node?): Float? {
        if (node == null) return null

        fun traverse(n: Node?): Float? {
            if (n == null) return null
            when (n.nodeName) {
                "app0JFIF" -> {
                    val attrs = n.attributes
                    // A non-numeric attribute makes toInt throw. The error is ignored and the
                    // search continues into the children.
                    try {
                        val xDen = attrs?.getNamedItem("Xdensity")
                        val units = attrs?.getNamedItem("resUnits")
                        if (xDen != null && units != null) {
                            val value = xDen.nodeValue.toInt()
                            val unit = units.nodeValue.toInt()
                            // Only resUnits 1 and 2 are converted. Any other value, including 0,
                            // gives only the aspect ratio, so the file has no density.
                            return when (unit) {
                                1 -> value.toFloat() // dots per inch
                                // For example, 118 dots per cm gives 299.72 dpi.
                                2 -> (value * 2.54f)  // dots per cm -> inch
                                else -> null
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            }
            var child = n.firstChild
            while (child != null) {
                val found = traverse(child)
                if (found != null) return found
                child = child.nextSibling
            }
            return null
        }

        return traverse(node)
    }

    fun saveImage() {
        // With no picture there is nothing to save.
        val snap = lastSnapshot ?: return
        // Захватываем текущие элементы разметки перед запуском корутины
        val currentElements = lines.value

        // Получаем плотность из spec
        val currentDensity = spec.value.density

        // Получаем текущий цвет рисования маркировки
        val currentPaintColor = paintColor.value

        // Runs on the IO dispatcher with the values captured above. The workspace repository is
        // refreshed only after the use case returns.
        viewModelScope.launch(Dispatchers.IO) {
            saveImageWithMarkupUseCase.invoke(snap, currentElements, currentDensity, currentPaintColor)
            workspaceRepository.refresh()
        }
    }

    /**
     * Only the density changes; width and height stay the same. For example, factor 2.75 gives 440
     * dpi, and a 1080 px width becomes about 392.7 dp. With no picture, only the factor is shown.
     */
    override fun setDensity(factor: Float) {
        viewModelScope.launch(Dispatchers.IO) {
            // Обновляем плотность в spec, оставляя размеры неизменными
            spec.emit(spec.value.copy(density = factor))

            // Обновляем информацию в UI
            lastSnapshot?.let {
                val dpi = factor * 160f
                info.tryEmit(
                    listOf(
                        LabeledValue("Factor:", "${factor}"),
                        LabeledValue("DPI:", "${dpi}"),
                        LabeledValue("Width:", "${it.width}"),
                        LabeledValue("Height:", "${it.height}"),
                        LabeledValue("WidthDp:", "${it.width / factor}"),
                        LabeledValue("HeightDp:", "${it.height / factor}")
                    )
                )
            } ?: info.tryEmit(listOf(LabeledValue("Factor:", "${factor}")))
        }
    }

    override fun copy(list: List<LabeledValue>) {
        clipboardUseCase.copy(list)
    }

    private fun copyImageToClipboard() {
        // Nothing is copied without a picture. The current markup and density are passed to the
        // use case together with the image.
        val currentImage = lastSnapshot ?: return // Проверяем, есть ли изображение
        val currentLines = lines.value // Берем текущие элементы разметки
        val currentDensity = spec.value.density

        clipboardUseCase.copy(currentDensity, currentImage, currentLines)
    }

    /**
     * Builds the full toolbar from current state. Undo, redo and the tools are always enabled,
     * save and copy depend on lastSnapshot, and delete depends on a selection. This is why the
     * toolbar is rebuilt after a capture and after every change of selection or tool.
     */
    private fun getList(): List<ToolbarItem> {
        return listOf(
            IconToolbarItem(
                icon = Icons.Outlined.Camera,
                tooltip = "Захватить",
                name = "capture",
                shown = true,
                enabled = true,
                onClick = onClick
            ),
            IconToolbarItem(
                icon = Icons.Default.FileOpen, // Или FileUpload, в зависимости от предпочтений
                tooltip = "Открыть",
                name = "open",
                shown = true,
                enabled = true,
                onClick = onClick
            ),
            SeparatorToolbarItem(),
            IconToolbarItem(
                icon = Icons.Default.FolderOpen, // Или FileUpload, в зависимости от предпочтений
                tooltip = "Перейти в папку",
                name = "open_folder",
                shown = true,
                enabled = true,
                onClick = onClick
            ),
            IconToolbarItem(
                icon = Icons.Default.Save,
                tooltip = "Сохранить в файл",
                name = "save",
                shown = true,
                enabled = lastSnapshot != null, // Активна, если есть изображение
                onClick = onClick
            ),
            IconToolbarItem(
                icon = Icons.Default.ContentCopy, // Используем иконку копирования
                tooltip = "Копировать",
                name = "copy",
                shown = true,
                enabled = lastSnapshot != null, // Активна, если есть изображение
                onClick = onClick
            ),
            SeparatorToolbarItem(),
            IconToolbarItem(
                icon = Icons.Default.Undo,
                tooltip = "Отменить",
                name = "undo",
                shown = true,
                enabled = true,
                onClick = onClick
            ),
            IconToolbarItem(
                icon = Icons.Default.Redo,
                tooltip = "Повторить",
                name = "redo",
                shown = true,
                enabled = true,
                onClick = onClick
            ),
            SeparatorToolbarItem(),
            IconToolbarItem(
                icon = Icons.Default.ShapeLine,
                tooltip = "Линия измерения",
                name = "rule",
                shown = true,
                enabled = true,
                selected = activeTool.value == "rule",
                onClick = onClick
            ),
            IconToolbarItem(
                icon = Icons.Default.ArrowOutward,
                tooltip = "Стрелка",
                name = "arrow",
                shown = true,
                enabled = true,
                selected = activeTool.value == "arrow",
                onClick = onClick
            ),
            IconToolbarItem(
                icon = Icons.Default.Gesture, // Use Gesture icon for free-hand drawing
                tooltip = "Свободная форма",
                name = "free_hand",
                shown = true,
                enabled = true,
                selected = activeTool.value == "free_hand",
                onClick = onClick
            ),
            // Кнопка удаления
            IconToolbarItem(
                icon = Icons.Default.Delete,
                tooltip = "Удалить",
                name = "delete",
                shown = true, // Всегда показываем, но включаем/отключаем
                enabled = selectedLineId.value != null, // Включена только если что-то выбрано
                onClick = onClick
            ),
            SeparatorToolbarItem(),
            IconToolbarItem(
                icon = Icons.Default.Style,
                tooltip = "Тема",
                name = "theme",
                shown = true,
                enabled = true,
                onClick = onClick
            )
        )
    }
}

/**
 * Baseline spec with zero width, height and density.
 */
val default = ImageSpec(
    width = 0,
    height = 0,
    density = 0f
)
