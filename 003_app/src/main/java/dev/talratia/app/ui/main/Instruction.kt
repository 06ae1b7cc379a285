package dev.talratia.app.ui.main

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun Instruction() {
    // Text and Icon inside use the material3 secondary color unless they set their own.
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.secondary,
    ) {
        InstructionContent()
    }
}
