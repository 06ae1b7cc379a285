/*
 * Closes the Skia bitmap behind an ImageBitmap when a Compose disposable effect ends, ignoring a
 * null bitmap.
 */
package dev.talratia.app.ui.devices

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap

internal class BitmapDisposer(private val bitmap: ImageBitmap?) : DisposableEffectResult {
    override fun dispose() {
        bitmap?.asSkiaBitmap()?.close()
    }
}
