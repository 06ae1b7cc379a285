package dev.talratia.app.domain.usecase

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

// Данные для UseCase
data class WindowStateParams(
    val position: WindowPosition,
    val size: DpSize
)
