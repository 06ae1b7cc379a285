/*
 * Renders the settings screen in Compose. It reads three state flows from SettingsViewModel and
 * sends every edit, toggle and button press back to it as method references. Data moves one way:
 * each text field, status line and enabled flag is drawn from collected state, and input changes
 * nothing on screen until the view model emits a new value. The ADB block and the crash-report
 * switch are always shown. JiraSettingsSection appears only for pro state and greys out all of its
 * controls while any Jira operation runs. adbStatusText turns the ADB state into its status line.
 */
package dev.talratia.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.talratia.app.domain.model.CrashReportingConsent
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun SettingsScreen(viewModel: SettingsViewModel = koinViewModel(), onBack: () -> Unit = {}) {
    // Each flow is collected as Compose state, so every value the view model emits recomposes the
    // screen. The plain name state holds the ADB state only, not the Jira state.
    val state by viewModel.adbState.collectAsState()
    val jiraState by viewModel.jiraState.collectAsState()
    val crashReportingConsent by viewModel.crashReportingConsent.collectAsState()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            // This is a top bar with a fixed height of 52dp. Because onBack defaults to an empty
            // lambda, the back button does nothing unless the caller passes a handler.
            Row(
                modifier = Modifier.fillMaxWidth().height(52.dp).background(MaterialTheme.colors.surface).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { BackIcon() }
                Spacer(Modifier.width(8.dp))
                Text("Настройки", style = MaterialTheme.typography.h6)
            }

            // verticalScroll is applied before padding, so the 24dp padding sits inside the
            // scrolled content and scrolls with it.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            ) {
                Text("ADB", style = MaterialTheme.typography.h6)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Если adb не найден через PATH, укажите полный путь к файлу adb. " +
                        "Обычно это ~/Library/Android/sdk/platform-tools/adb на macOS.",
                    color = MaterialTheme.colors.onBackground.copy(alpha = ContentAlpha.medium),
                    style = MaterialTheme.typography.body1,
                )

                Spacer(Modifier.height(16.dp))
                // This field is controlled: it shows state.adbPath, and each keystroke only calls
                // updateAdbPath. Typed text appears only after the view model writes it back into
                // adbState.
                OutlinedTextField(
                    value = state.adbPath,
                    onValueChange = viewModel::updateAdbPath,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Путь к adb") },
                    placeholder = { Text("~/Library/Android/sdk/platform-tools/adb") },
                    singleLine = true,
                )

                Spacer(Modifier.height(8.dp))
                // The colour follows isAvailable, using primary when adb was found and error
                // otherwise, whichever message adbStatusText picks.
                Text(
                    text = adbStatusText(state),
                    color = if (state.isAvailable) MaterialTheme.colors.primary else MaterialTheme.colors.error,
                    style = MaterialTheme.typography.body2,
                )

                Spacer(Modifier.height(16.dp))
                // The button is disabled while isSaving is true, so the screen cannot call
                // saveAdbSettings again during a check. The label switches to its "checking" text
                // for that time.
                Button(
                    onClick = viewModel::saveAdbSettings,
                    enabled = !state.isSaving,
                ) {
                    Text(if (state.isSaving) "Проверяю..." else "Проверить ADB")
                }

                // When proEnabled is false, none of the Jira callbacks below can be reached from
                // this screen.
                if (jiraState.proEnabled) {
                    Spacer(Modifier.height(32.dp))
                    Divider()
                    Spacer(Modifier.height(24.dp))
                    JiraSettingsSection(
                        state = jiraState,
                        onBaseUrlChanged = viewModel::updateBaseUrl,
                        onProjectKeyChanged = viewModel::updateProjectKey,
                        onIssueTypeChanged = viewModel::updateIssueType,
                        onSave = viewModel::saveJiraSettings,
                        onTest = viewModel::testJiraConnection,
                        onConnect = viewModel::connectJira,
                        onDisconnect = viewModel::disconnectJira,
                    )
                }

                Spacer(Modifier.height(32.dp))
                Divider()
                Spacer(Modifier.height(24.dp))
                Text("Диагностика", style = MaterialTheme.typography.h6)
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column whatever width is left after the spacer and
                    // the switch. A long description therefore wraps instead of pushing the switch
                    // off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Отчёты о сбоях", style = MaterialTheme.typography.body1)
                        Text(
                            "Отправлять в Sentry только тип необработанной ошибки, очищенный stack trace и версию приложения. Без аналитики, изображений, имён файлов и текста ошибок.",
                            color = MaterialTheme.colors.onBackground.copy(alpha = ContentAlpha.medium),
                            style = MaterialTheme.typography.body2,
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    // The switch is on only when consent equals GRANTED, and any other consent
                    // value shows it off. A toggle passes the new Boolean to
                    // setCrashReportingEnabled, and the switch moves only once
                    // crashReportingConsent changes.
                    Switch(
                        checked = crashReportingConsent == CrashReportingConsent.GRANTED,
                        onCheckedChange = viewModel::setCrashReportingEnabled,
                    )
                }
            }
        }
    }
}

/**
 * Emits its children straight into the caller's scrolling Column with no container of its own. It
 * holds no state and reports every edit and click through the callbacks.
 */
@Composable
private fun JiraSettingsSection(
    state: JiraIntegrationSettingsState,
    onBaseUrlChanged: (String) -> Unit,
    onProjectKeyChanged: (String) -> Unit,
    onIssueTypeChanged: (String) -> Unit,
    onSave: () -> Unit,
    onTest: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // busy is true if any of the four flags is set, and it disables every field and button below.
    // For example, with testing true and the rest false, the Save, Test, Connect or Disconnect
    // buttons and all three fields are all disabled.
    val busy = state.loading || state.saving || state.testing || state.connecting
    Text("Jira Cloud", style = MaterialTheme.typography.h6)
    Spacer(Modifier.height(8.dp))
    Text(
        "Подключение через Atlassian OAuth 2.0. Access и rotating refresh tokens хранятся " +
            "в системном vault; пароль и API token не нужны.",
        color = MaterialTheme.colors.onBackground.copy(alpha = ContentAlpha.medium),
        style = MaterialTheme.typography.body2,
    )
    Spacer(Modifier.height(16.dp))
    // Unlike the project key and issue type fields, the URL field is also locked while connected.
    // The site cannot be edited under a live connection without disconnecting first.
    OutlinedTextField(
        value = state.baseUrl,
        onValueChange = onBaseUrlChanged,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && !state.connected,
        label = { Text("Jira URL") },
        placeholder = { Text("https://your-site.atlassian.net") },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    // The status line has three cases: connected, configured but not connected, and broker not
    // configured. When connected, ifBlank falls back to baseUrl if accountName is empty or only
    // spaces. Only the connected case uses the primary colour.
    Text(
        text = if (state.connected) {
            "Подключено: ${state.accountName.ifBlank { state.baseUrl }}"
        } else if (state.configured) {
            "Не подключено"
        } else {
            "OAuth broker не настроен в этой сборке"
        },
        color = if (state.connected) {
            MaterialTheme.colors.primary
        } else {
            MaterialTheme.colors.onBackground.copy(alpha = ContentAlpha.medium)
        },
        style = MaterialTheme.typography.body2,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedTextField(
            value = state.projectKey,
            onValueChange = onProjectKeyChanged,
            modifier = Modifier.weight(1f),
            enabled = !busy,
            label = { Text("Project key") },
            singleLine = true,
        )
        OutlinedTextField(
            value = state.issueType,
            onValueChange = onIssueTypeChanged,
            modifier = Modifier.weight(1f),
            enabled = !busy,
            label = { Text("Issue type") },
            singleLine = true,
        )
    }
    Spacer(Modifier.height(16.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Either Disconnect or Connect is shown, never both, depending on connected.
        if (state.connected) {
            OutlinedButton(onClick = onDisconnect, enabled = !busy) {
                Text("Отключить")
            }
        } else {
            // Connect needs the section to be idle and configured to be true. The "waiting for
            // browser" label shows while connecting, when busy also keeps the button disabled.
            Button(onClick = onConnect, enabled = !busy && state.configured) {
                Text(if (state.connecting) "Ожидаю браузер…" else "Подключить Jira")
            }
        }
        // Save does not depend on connected or configured; only busy disables it.
        Button(onClick = onSave, enabled = !busy) {
            Text(if (state.saving) "Сохраняю..." else "Сохранить")
        }
        // Testing is offered only while connected, so an unconnected section can never call
        // onTest.
        OutlinedButton(onClick = onTest, enabled = !busy && state.connected) {
            Text(if (state.testing) "Проверяю..." else "Проверить")
        }
    }
    // The message row appears only when a message is set, and isError picks the error or
    // primary colour.
    state.message?.let { message ->
        Spacer(Modifier.height(8.dp))
        Text(
            text = message,
            color = if (state.isError) MaterialTheme.colors.error else MaterialTheme.colors.primary,
            style = MaterialTheme.typography.body2,
        )
    }
}

/**
 * Builds the ADB status line from state. When isAvailable is true, it shows resolvedPath and
 * ignores message; orEmpty leaves the text after the colon empty if the path is null. Otherwise it
 * returns the view model's message, or a default hint about the path and PATH when message is
 * null.
 */
private fun adbStatusText(state: AdbSettingsState): String {
    if (state.isAvailable) {
        return "ADB найден: ${state.resolvedPath.orEmpty()}"
    }
    return state.message ?: "ADB не найден. Укажите путь или добавьте platform-tools в PATH."
}
