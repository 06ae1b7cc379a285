package dev.talratia.app.ui.navigation

import androidx.compose.runtime.Composable
import dev.talratia.app.ui.settings.SettingsScreen

// Экран настроек с обработчиком возврата назад.
private val routeSettingsEntry: @Composable (() -> Unit) -> Unit = { back ->
    SettingsScreen(onBack = back)
}
