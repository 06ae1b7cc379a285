/*
 * Draws the auto-mirrored back arrow, which flips in right-to-left layouts, with a content
 * description for screen readers.
 */
package dev.talratia.app.ui.settings

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable

/**
 * The back arrow of the settings header; the IconButton around it handles the click.
 */
@Composable
fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}
