/*
 * Shows a camera icon and two lines of text, centred in a padded column, telling the user how to
 * begin and how to annotate. The public entry point only sets the content colour to the theme's
 * secondary colour. The icon and the text inside inherit that colour through LocalContentColor
 * rather than each setting their own.
 */
package dev.talratia.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Camera
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Instruction() {
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.secondary,
    ) {
        InstructionContent()
    }
}

/**
 * What to do first while no image is open.
 */
@Composable
private fun InstructionContent() {
    // fillMaxSize with centred arrangement and alignment keeps the block in the middle of whatever
    // space the caller gives it.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so a null content description keeps accessibility services from
        // announcing it.
        Icon(Icons.Outlined.Camera, contentDescription = null, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(12.dp))
        Text("Захватите экран Android, откройте или вставьте изображение.", style = MaterialTheme.typography.titleMedium)
        Text("Затем размечайте: линейка, стрелка, свободная линия. F1 — горячие клавиши.", style = MaterialTheme.typography.bodyMedium)
    }
}
