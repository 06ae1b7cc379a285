/*
 * Holds the editable state of a markup view (elements, selection, active tool, color and zoom) as
 * state flows, and routes element changes through a MarkupHistory. Discrete edits go through
 * commit, which records history before publishing the list. Drag-style edits publish each step
 * with updateLive and record a single history entry with finishLiveUpdate. After each history
 * change, canUndo and canRedo are refreshed from the history.
 */
package dev.talratia.app.ui.main

import java.awt.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MarkupSession {
    private val history = MarkupHistory()

    private val _elements = MutableStateFlow<List<MarkupElement>>(emptyList())
    private val _selectedElementId = MutableStateFlow<String?>(null)
    /**
     * The session starts with the RULE tool; selectTool accepts any string without checking it.
     */
    private val _activeTool = MutableStateFlow(ToolbarItemIds.RULE)
    private val _color = MutableStateFlow(Color.RED)
    private val _zoom = MutableStateFlow(1f)
    private val _canUndo = MutableStateFlow(false)
    private val _canRedo = MutableStateFlow(false)

    val elements: StateFlow<List<MarkupElement>> = _elements.asStateFlow()
    val selectedElementId: StateFlow<String?> = _selectedElementId.asStateFlow()
    val activeTool: StateFlow<String> = _activeTool.asStateFlow()
    val color: StateFlow<Color> = _color.asStateFlow()
    val zoom: StateFlow<Float> = _zoom.asStateFlow()
    val canUndo: StateFlow<Boolean> = _canUndo.asStateFlow()
    val canRedo: StateFlow<Boolean> = _canRedo.asStateFlow()

    fun selectTool(toolId: String) {
        _activeTool.value = toolId
    }

    fun selectElement(elementId: String?) {
        _selectedElementId.value = elementId
    }

    fun setColor(color: Color): Boolean {
        if (_color.value == color) return false
        _color.value = color
        return true
    }

    fun setZoom(zoom: Float) {
        // Out-of-range values are clamped, so zoomIn at 10f stays at 10f and zoomOut at 0.1f stays
        // at 0.1f.
        _zoom.value = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
    }

    fun zoomIn() = setZoom(_zoom.value + ZOOM_STEP)
    fun zoomOut() = setZoom(_zoom.value - ZOOM_STEP)

    fun add(element: MarkupElement): Boolean = commit(_elements.value + element)

    /**
     * Swaps in the element with the same id without touching history; an unknown id leaves the
     * list unchanged.
     */
    fun updateLive(element: MarkupElement) {
        _elements.value = _elements.value.map {
            if (it.id == element.id) element else it
        }
    }

    /**
     * Records the list built by live updates as one step, so one undo returns to the state before
     * the drag began.
     */
    fun finishLiveUpdate(): Boolean = saveHistory(_elements.value)

    fun deleteSelected(): Boolean {
        val selectedId = _selectedElementId.value ?: return false
        val updated = _elements.value.filterNot { it.id == selectedId }
        // If the selected id is not in the list, the filtered list is equal to the current one,
        // nothing is recorded and the selection is kept.
        if (!commit(updated)) return false
        _selectedElementId.value = null
        return true
    }

    fun undo(): Boolean {
        val previous = history.undo() ?: return false
        _elements.value = previous
        // Selection is cleared because the restored list may no longer contain the selected
        // element.
        _selectedElementId.value = null
        updateHistoryAvailability()
        return true
    }

    fun redo(): Boolean {
        val next = history.redo() ?: return false
        _elements.value = next
        _selectedElementId.value = null
        updateHistoryAvailability()
        return true
    }

    fun snapshot(): MarkupSnapshot {
        return MarkupSnapshot(_elements.value.toList(), _color.value)
    }

    fun restore(snapshot: MarkupSnapshot) {
        _elements.value = snapshot.elements.toList()
        _color.value = snapshot.color
        _selectedElementId.value = null
        // History restarts at the restored elements, so undo cannot step back past a restore.
        history.clear(_elements.value)
        updateHistoryAvailability()
    }

    fun reset() {
        _elements.value = emptyList()
        _selectedElementId.value = null
        history.clear()
        updateHistoryAvailability()
    }

    private fun commit(elements: List<MarkupElement>): Boolean {
        // History is checked first so that an unchanged list is neither recorded nor republished.
        if (!saveHistory(elements)) return false
        _elements.value = elements
        return true
    }

    private fun saveHistory(elements: List<MarkupElement>): Boolean {
        val changed = history.saveState(elements)
        updateHistoryAvailability()
        return changed
    }

    private fun updateHistoryAvailability() {
        _canUndo.value = history.canUndo()
        _canRedo.value = history.canRedo()
    }

    private companion object {
        const val MIN_ZOOM = 0.1f
        const val MAX_ZOOM = 10f
        const val ZOOM_STEP = 0.1f
    }
}
