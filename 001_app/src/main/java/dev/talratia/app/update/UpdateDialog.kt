/*
 * Renders a fixed-size window that shows an UpdateState and turns clicks into callbacks. It keeps
 * no state of its own, so every change must come back from the caller as a new state. The phase
 * decides three things: the heading from phaseTitle, which progress bar appears, and which buttons
 * the bottom row offers. The offered version and its notes link show whenever an offer is present,
 * whatever the phase, and megabytes formats the byte counts for the download captions.
 */
package dev.talratia.app.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import dev.talratia.app.BuildConfig
import dev.talratia.uikit.MacTheme

/**
 * The update window: what the coordinator is doing, the offered version with its notes, download
 * progress, the message, and only the buttons the current phase allows.
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    onDismiss: () -> Unit,
    onCheck: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstall: () -> Unit,
    onOpenDownload: () -> Unit,
    dark: Boolean,
) {
    // The window is 460 by 300 dp and cannot be resized. The title-bar close button calls
    // onDismiss, even while Installing, when the button row is empty.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(size = DpSize(460.dp, 300.dp)),
        title = "Обновление Snapper",
        resizable = false,
    ) {
        MacTheme(dark) {
            Surface(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(phaseTitle(state), style = MaterialTheme.typography.h6)
                    state.offer?.let { offer ->
                        Text(
                            "Установлена версия ${BuildConfig.APP_VERSION}, доступна ${offer.version}.",
                            style = MaterialTheme.typography.body1,
                        )
                        // Notes are optional in the manifest; the link opens in the browser.
                        offer.releaseNotesUrl?.let { notes ->
                            val uriHandler = LocalUriHandler.current
                            TextButton(onClick = { uriHandler.openUri(notes.toString()) }) {
                                Text("Что нового в ${offer.version}")
                            }
                        }
                    }
                    when (state.phase) {
                        UpdatePhase.Downloading -> {
                            // Read once into a local, so the null and positive checks below apply
                            // to the same value the bar and caption use.
                            val total = state.total
                            // With no length from the server the bar runs without a fraction.
                            if (total != null && total > 0) {
                                // Example: 250_000 of 1_000_000 bytes gives 0.25. If more bytes
                                // arrive than the length promised, coerceIn keeps the bar full
                                // instead of letting it overflow.
                                LinearProgressIndicator(
                                    progress = (state.received.toFloat() / total).coerceIn(0f, 1f),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Text(
                                    "Загружено ${megabytes(state.received)} из ${megabytes(total)} МБ",
                                    style = MaterialTheme.typography.caption,
                                )
                            } else {
                                // Without a fraction this is the indeterminate, endlessly moving
                                // bar, and the caption gives only the bytes received so far.
                                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                Text(
                                    "Загружено ${megabytes(state.received)} МБ",
                                    style = MaterialTheme.typography.caption,
                                )
                            }
                        }
                        // Checking and installing have no measurable progress, so they get an
                        // indeterminate bar; the other phases show no bar at all.
                        UpdatePhase.Checking, UpdatePhase.Installing ->
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        else -> Unit
                    }
                    // The message shows in every phase, but only Failed paints it in the error
                    // color.
                    state.message?.let { message ->
                        Text(
                            message,
                            color = if (state.phase == UpdatePhase.Failed) {
                                MaterialTheme.colors.error
                            } else {
                                MaterialTheme.colors.onSurface
                            },
                            style = MaterialTheme.typography.body2,
                        )
                    }
                    // The weighted spacer takes the leftover height, which pushes the button row
                    // to the bottom edge.
                    Spacer(Modifier.weight(1f))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        when (state.phase) {
                            UpdatePhase.Idle, UpdatePhase.Failed -> {
                                TextButton(onClick = onDismiss) { Text("Закрыть") }
                                Button(onClick = onCheck) {
                                    // The same onCheck callback starts a first check from Idle and
                                    // retries after Failed; only the label differs.
                                    Text(if (state.phase == UpdatePhase.Failed) "Повторить" else "Проверить обновления")
                                }
                            }
                            // Cancel calls onCancelDownload while a check is running as well as
                            // during a download.
                            UpdatePhase.Checking, UpdatePhase.Downloading ->
                                TextButton(onClick = onCancelDownload) { Text("Отменить") }
                            UpdatePhase.Ready -> {
                                TextButton(onClick = onDismiss) { Text("Позже") }
                                Button(onClick = onInstall) { Text("Установить и перезапустить") }
                            }
                            // No button while installing: the window stays until the app restarts.
                            UpdatePhase.Installing -> Unit
                            // BrowserOnly offers no in-app install: the main button calls
                            // onOpenDownload instead.
                            UpdatePhase.BrowserOnly -> {
                                TextButton(onClick = onDismiss) { Text("Закрыть") }
                                Button(onClick = onOpenDownload) { Text("Открыть страницу загрузки") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * As an expression, this when must list every phase, so adding a value to UpdatePhase will not
 * compile until it gets a heading here.
 */
private fun phaseTitle(state: UpdateState): String = when (state.phase) {
    UpdatePhase.Idle -> "Обновления"
    UpdatePhase.Checking -> "Проверка обновлений…"
    UpdatePhase.Downloading -> "Загрузка обновления…"
    UpdatePhase.Ready -> "Обновление готово к установке"
    UpdatePhase.Installing -> "Установка обновления…"
    UpdatePhase.Failed -> "Не удалось обновить Snapper"
    UpdatePhase.BrowserOnly -> "Доступно обновление"
}

/**
 * Gives decimal megabytes with one digit after the separator, rounding half up: 1_250_000 bytes
 * gives 1.3. The separator follows the default locale, so it may be a comma.
 */
private fun megabytes(bytes: Long): String = "%.1f".format(bytes / 1_000_000.0)
