/*
 * Shows a crash-reporting consent prompt that reports the user's choice only through the onAllow
 * or onDecline callbacks, so the caller decides when the dialog appears and disappears.
 */
package dev.talratia.app.ui.diagnostics

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun CrashReportingConsentDialog(onAllow: () -> Unit, onDecline: () -> Unit) {
    // The empty dismiss handler means back presses and outside taps trigger neither callback.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = onAllow) { Text("Allow") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("Decline") } },
        title = { Text("Share crash reports?") },
        text = {
            Text(
                "Crash reports include the app version, platform, recent log lines, and error details. " +
                    "No personal data is included. You can change this choice in Settings at any time.",
            )
        },
    )
}
