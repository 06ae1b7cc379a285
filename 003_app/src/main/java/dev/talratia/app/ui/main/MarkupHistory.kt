/*
 * Keeps the undo and redo history as snapshots of the whole element list. saveState records a new
 * snapshot. undo and redo move the current snapshot between two stacks and return it, or return
 * null when that stack is empty.
 */
package dev.talratia.app.ui.main

class MarkupHistory() {

    // Стек для отката
    private val undoStack = mutableListOf<List<MarkupElement>>()

    // Стек для возврата
    private val redoStack = mutableListOf<List<MarkupElement>>()

    // Текущее состояние
    private var currentState = emptyList<MarkupElement>()

    /**
     * Обновить состояние
     * Вызывается каждый раз когда мы готовы сохранить изменения в state
     */
    fun saveState(elements: List<MarkupElement>) {
        // Saving a list equal to the current one does nothing, so repeated saves add no empty undo
        // steps. A real change discards the redo history.
        if (currentState != elements) {
            undoStack.add(currentState)
            currentState = elements
            redoStack.clear()
        }
    }

    /**
     * Возвращаем предыдущее состояние
     */
    fun undo(): List<MarkupElement>? {
        if (undoStack.isEmpty()) return null
        redoStack.add(currentState)
        // Example: start empty, save A, then save B. undo moves B to the redo stack and returns A.
        // A second undo returns the initial empty list, not null.
        currentState = undoStack.removeAt(undoStack.lastIndex)
        return currentState
    }

    /**
     * Отменяем откат
     */
    fun redo(): List<MarkupElement>? {
        if (redoStack.isEmpty()) return null
        undoStack.add(currentState)
        currentState = redoStack.removeAt(redoStack.lastIndex)
        return currentState
    }

    fun canUndo(): Boolean = undoStack.isNotEmpty()

    fun canRedo(): Boolean = redoStack.isNotEmpty()

    fun clear() {
        undoStack.clear()
        redoStack.clear()
        currentState = emptyList()
    }
}
