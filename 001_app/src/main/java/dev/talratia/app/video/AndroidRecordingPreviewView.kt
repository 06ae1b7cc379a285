/*
 * Shows a live preview of the device screen during recording by turning the current BGRA frame of
 * a RecordingPreviewState into a Skia-backed Compose image. The image is rebuilt only when the
 * frame object changes, and its native memory is closed when it is replaced or leaves the
 * composition. Without a frame, a status text shows the error or a waiting or saving message that
 * depends on finishing.
 */
package dev.talratia.app.video

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

@Composable
fun AndroidRecordingPreviewView(preview: RecordingPreviewState, finishing: Boolean) {
    val frame = preview.frame
    // Keyed on the frame instance, so the same frame reuses the converted bitmap across
    // recompositions, while a new frame builds a new one and a null frame gives null.
    val bitmap = remember(frame) {
        preview.frame?.let {
            // check throws IllegalStateException if installPixels reports failure, so a frame that
            // cannot be installed fails composition instead of showing a blank image.
            val skiaBitmap = Bitmap()
            // BGRA frames use 4 bytes per pixel, so a row is width * 4 bytes.
            check(
                skiaBitmap.installPixels(
                    ImageInfo(it.width, it.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
                    it.bgra(),
                    it.width * 4,
                ),
            )
            skiaBitmap.asComposeImageBitmap()
        }
    }
    // Release the native Skia bitmap once it is replaced or leaves the composition.
    DisposableEffect(bitmap) {
        // Each effect captures its own bitmap, so when the key changes, this closes the previous
        // bitmap after the new one has been remembered.
        onDispose { bitmap?.asSkiaBitmap()?.close() }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).testTag("recording-preview"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (finishing) "Завершение записи…" else "Экран устройства · запись",
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.subtitle1,
        )
        // weight(1f) gives the black box all the height left below the title.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                // ContentScale.Fit keeps the frame's aspect ratio, so any unused area shows the
                // black background.
                Image(
                    bitmap = bitmap,
                    contentDescription = "Экран Android во время записи",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // The error takes precedence; with no error and finishing true, the saving message
                // appears.
                Text(
                    preview.error ?: if (finishing) "Сохранение MP4…" else "Ожидание изображения с устройства…",
                    modifier = Modifier.padding(16.dp),
                    color = Color.White,
                )
            }
        }
    }
}
