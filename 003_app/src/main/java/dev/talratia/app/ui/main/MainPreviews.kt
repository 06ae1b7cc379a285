/*
 * Design-time previews of the toolbar, info panel and main screen, each wrapped in a Material
 * theme; the last two render on opaque white.
 */
package dev.talratia.app.ui.main

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun ToolbarPreview() {
    MaterialTheme {
        ToolbarPreviewContent()
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun InfoPanelPreview2() {
    MaterialTheme {
        InfoPanelPreview2Content()
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun MainScreenPreview() {
    MaterialTheme {
        MainScreenPreviewContent()
    }
}
