/*
 * Shows a modal help dialog whose title and message come from string resources, with one OK
 * button.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

@Composable
fun ShortcutHelpDialog(onDismiss: () -> Unit) {
    // Back, outside taps and OK all call onDismiss, so the caller owns visibility and hides the
    // dialog by no longer composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.ok))
            }
        },
        title = { Text(text = stringResource(R.string.shortcut_help_title)) },
        text = { Text(text = stringResource(R.string.shortcut_help_message)) },
    )
}
