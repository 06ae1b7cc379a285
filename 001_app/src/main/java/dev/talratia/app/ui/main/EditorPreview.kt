/*
 * Produces a painter showing the source image with markup elements drawn on top, re-rendering in
 * the background whenever the elements or density change. The composable holds the latest result
 * in state. A coroutine tied to the source watches the current request as a flow, and conflation
 * means a burst of edits only renders the newest one.
 */
package dev.talratia.app.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toPainter

import dev.talratia.app.domain.usecase.MarkupRenderer

import java.awt.image.BufferedImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.withContext

@Composable
fun rememberEditorPreview(
    source: BufferedImage,
    sourcePainter: Painter,
    elements: List<MarkupElement>,
    density: Float,
): Painter {
    // Keyed by source, so a new image resets the preview to its unmarked painter until a render
    // finishes.
    val preview = remember(source) { mutableStateOf(sourcePainter) }

    // The long-running effect reads this each time, so it sees new elements without restarting.
    val request by rememberUpdatedState(PreviewMarkup(elements, density))
    LaunchedEffect(source) {
        snapshotFlow { request }
            .conflate()
            .collect { markup ->
                // Render off the UI thread and stop early once a newer request cancels this one
                val painter = if (markup.elements.isEmpty()) sourcePainter else withContext(Dispatchers.IO) {
                    val context = currentCoroutineContext()
                    MarkupRenderer.render(markup.density, source, markup.elements) {
                        // Once this coroutine is cancelled, this check throws inside the
                        // renderer's callback and stops the stale render.
                        context.ensureActive()
                    }
                        .getOrThrow()
                        .also { context.ensureActive() }
                        .toPainter()
                }
                preview.value = painter
            }
    }
    return preview.value
}
