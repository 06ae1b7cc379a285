/*
 * Builds matching material and material3 colour sets from one accent and the dark flag, then nests
 * both themes. Components from either library inside [content] therefore get the same primary,
 * background and surface.
 */
package dev.talratia.uikit

import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.material.MaterialTheme as Material2Theme
import androidx.compose.material3.MaterialTheme as Material3Theme

/**
 * One accent serves as primary in both sets and as secondary in the material set.
 */
private val Accent = Color(0xFF0A84FF)

/**
 * The light or the dark theme, for material and material3 content alike.
 */
@Composable
fun MacTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The material set is built first because the material3 scheme copies its background and
    // surface from it.
    val colors = if (dark) {
        darkColors(primary = Accent, secondary = Accent, background = Color(0xFF1E1E1E), surface = Color(0xFF2A2A2A))
    } else {
        lightColors(primary = Accent, secondary = Accent, background = Color(0xFFF5F5F7), surface = Color.White)
    }
    val scheme = if (dark) {
        darkColorScheme(primary = Accent, background = colors.background, surface = colors.surface)
    } else {
        lightColorScheme(primary = Accent, background = colors.background, surface = colors.surface)
    }
    Material2Theme(colors = colors) {
        Material3Theme(colorScheme = scheme) {
            // material3 text with no colour of its own takes the colour for content on the surface.
            CompositionLocalProvider(LocalContentColor provides scheme.onSurface, content = content)
        }
    }
}
