/*
 * Holds a settable suspend checkpoint. prepare runs it and returns the resulting check, and fails
 * if none is set.
 */
package dev.talratia.app.update

class UpdateRestartGate {
    var checkpoint: (suspend () -> (() -> Boolean))? = null

    suspend fun prepare(): () -> Boolean {
        val checkpoint = requireNotNull(checkpoint) { "Редактор ещё не готов к перезапуску." }
        return checkpoint()
    }
}
