/*
 * Holds the observable state of a markup editing session as read-only StateFlows backed by private
 * mutable ones. Element changes pass through MarkupHistory, via commit or finishLiveUpdate, and
 * the history's stack states are copied into canUndo and canRedo after each history call. Undo,
 * redo and reset replace the whole list and clear the selection.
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
    private val _activeTool = MutableStateFlow("rule")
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

    fun snapshot(): MarkupSnapshot {
        return MarkupSnapshot(
            elements = _elements.value.toList(),
            color = _color.value
        )
    }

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
        // Clamps to 0.1..10, so zoomIn at 9.95 asks for 10.05 and lands on 10.
        _zoom.value = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
    }

    fun zoomIn() {
        setZoom(_zoom.value + ZOOM_STEP)
    }

    fun zoomOut() {
        setZoom(_zoom.value - ZOOM_STEP)
    }

    fun add(element: MarkupElement): Boolean {
        return commit(_elements.value + element)
    }

    fun updateLive(element: MarkupElement) {
        // Replaces the element with the same id without touching history, and an unknown id leaves
        // the list as it was. Call finishLiveUpdate afterwards to record the result as one undo
        // step.
        _elements.value = _elements.value.map { current ->
            if (current.id == element.id) element else current
        }
    }

    fun finishLiveUpdate(): Boolean {
        // Returns false when the live list equals the last recorded state, so a drag that changed
        // nothing adds no step.
        return saveHistory(_elements.value)
    }

    fun deleteSelected(): Boolean {
        val selectedId = _selectedElementId.value ?: return false
        val updated = _elements.value.filterNot { element -> element.id == selectedId }
        // When the history rejects the list as unchanged, the selection is kept and false is
        // returned.
        if (!commit(updated)) return false

        _selectedElementId.value = null
        return true
    }

    fun undo(): Boolean {
        val previous = history.undo() ?: return false

        _elements.value = previous
        // The restored list may not contain the selected id, so the selection is cleared.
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

    fun reset() {
        _elements.value = emptyList()
        _selectedElementId.value = null
        // History is cleared too, so a reset cannot be undone.
        history.clear()
        updateHistoryAvailability()
    }

    private fun commit(elements: List<MarkupElement>): Boolean {
        // History is saved first; when it rejects an equal list, the element flow is left
        // untouched.
        if (!saveHistory(elements)) return false

        _elements.value = elements
        return true
    }

    private fun saveHistory(elements: List<MarkupElement>): Boolean {
        val saved = history.saveState(elements)
        updateHistoryAvailability()
        return saved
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
