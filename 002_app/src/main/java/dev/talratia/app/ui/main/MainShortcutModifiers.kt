package dev.talratia.app.ui.main

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent

/**
 * Returns false when no shortcut matches, so unhandled keys keep propagating to other handlers.
 */
fun Modifier.mainShortcutHandler(onAction: (String) -> Boolean): Modifier = onKeyEvent { event ->
    MainShortcuts.action(event)?.let(onAction) ?: false
}

// Consumes events matching an app shortcut (all but help) so they don't propagate further.
fun Modifier.preserveTextShortcuts(): Modifier = onKeyEvent { event ->
    MainShortcuts.action(event)?.let { action -> action != MainShortcuts.HELP } ?: false
}
