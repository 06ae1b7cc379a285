/*
 * Keeps a linear undo/redo history of whole element lists around one current list: saving pushes
 * the old current list onto the undo stack, and undo and redo move the current list between the
 * two stacks.
 */
package dev.talratia.app.ui.main

class MarkupHistory {
    private val undoStack = mutableListOf<List<MarkupElement>>()
    private val redoStack = mutableListOf<List<MarkupElement>>()
    private var currentState = emptyList<MarkupElement>()

    fun saveState(elements: List<MarkupElement>): Boolean {
        // Equal lists are not recorded, so repeated saves of an unchanged list add no undo steps.
        if (currentState == elements) return false

        undoStack.add(currentState)
        currentState = elements
        // A new state drops every pending redo.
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

    fun clear() {
        undoStack.clear()
        redoStack.clear()
        currentState = emptyList()
    }
}
