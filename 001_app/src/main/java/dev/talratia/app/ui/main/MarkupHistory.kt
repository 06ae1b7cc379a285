/*
 * Keeps an undo/redo history of markup element lists as two stacks around a current state. Saving
 * pushes the old current state onto the undo stack, undo and redo move the current state between
 * the two stacks, and clear empties both.
 */
package dev.talratia.app.ui.main

class MarkupHistory {
    private val undoStack = mutableListOf<List<MarkupElement>>()
    private val redoStack = mutableListOf<List<MarkupElement>>()
    private var currentState = emptyList<MarkupElement>()

    fun saveState(elements: List<MarkupElement>): Boolean {
        // A list equal to the current one by == is not recorded, so the call adds no undo step,
        // keeps the redo stack and returns false.
        if (currentState == elements) return false
        undoStack.add(currentState)
        currentState = elements
        redoStack.clear()
        return true
    }

    fun undo(): List<MarkupElement>? {
        if (undoStack.isEmpty()) return null
        redoStack.add(currentState)
        currentState = undoStack.removeAt(undoStack.lastIndex)
        return currentState
    }

    fun redo(): List<MarkupElement>? {
        if (redoStack.isEmpty()) return null
        undoStack.add(currentState)
        currentState = redoStack.removeAt(redoStack.lastIndex)
        return currentState
    }

    fun canUndo(): Boolean = undoStack.isNotEmpty()
    fun canRedo(): Boolean = redoStack.isNotEmpty()

    fun clear(initialState: List<MarkupElement> = emptyList()) {
        undoStack.clear()
        redoStack.clear()
        currentState = initialState.toList()
    }
}
