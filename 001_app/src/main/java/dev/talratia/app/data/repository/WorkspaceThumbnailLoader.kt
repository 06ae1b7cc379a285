/*
 * Produces downscaled thumbnails of image files and keeps the most recent ones in a size-limited
 * in-memory cache. A call first looks up the file by path, modification time and length, then
 * decodes through ImageIO with subsampling, falling back to a Skia codec when ImageIO has no
 * stream or reader. After decoding it re-reads the file's metadata and caches the result only if
 * nothing changed.
 */
package dev.talratia.app.data.repository

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

internal class WorkspaceThumbnailLoader(
    private val edge: Int = 350,
    private val capacity: Int = 48,
) {
    init { require(edge > 0 && capacity > 0) }

    /**
     * A file whose modification time or size changes gets a new key, so an outdated thumbnail is
     * never returned.
     */
    private data class Key(val path: String, val modified: Long, val length: Long)

    // Access-ordered map that drops the least recently used thumbnail once full.
    private val cache = object : LinkedHashMap<Key, ImageBitmap>(capacity, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, ImageBitmap>?): Boolean = size > capacity
    }

    /**
     * All cache reads and writes are serialized; in access order even a get reorders the map.
     */
    @Synchronized
    fun load(file: File): ImageBitmap {
        val key = Key(file.absolutePath, file.lastModified(), file.length())
        cache[key]?.let { return it }
        if (!file.isFile) throw IOException("Файл недоступен")
        val bitmap = ImageIO.createImageInputStream(file)?.use { stream ->
            val readers = ImageIO.getImageReaders(stream)
            // Returning null here hands the file to the Skia fallback through the elvis operator
            // below.
            if (!readers.hasNext()) return@use null
            val reader = readers.next()
            try {
                reader.setInput(stream)
                // For example, a 1400x700 image gives ceil(1400/350) = 4, so every fourth pixel is
                // read, about 350x175; images within the edge get 1.
                val ratio = ceil(maxOf(reader.getWidth(0), reader.getHeight(0)).toDouble() / edge)
                    .toInt()
                    .coerceAtLeast(1)
                val param = reader.defaultReadParam.apply { setSourceSubsampling(ratio, ratio, 0, 0) }
                reader.read(0, param).toComposeImageBitmap()
            } finally {
                reader.dispose()
            }
        } ?: loadWebp(file)
        // The file changed during decoding, so the result is discarded instead of cached.
        if (key != Key(file.absolutePath, file.lastModified(), file.length())) {
            throw IOException("Файл изменился. Обновите workspace.")
        }
        // Only the newest version of each path stays cached.
        cache.keys.removeAll { it.path == key.path }
        cache[key] = bitmap
        return bitmap
    }

    private fun loadWebp(file: File): ImageBitmap {
        if (file.length() > 64 * 1024 * 1024) throw IOException("Файл слишком большой для превью")
        // Reading one byte past the limit catches a file that grew after the length check.
        val data = file.inputStream().use { it.readNBytes(64 * 1024 * 1024 + 1) }
        if (data.size > 64 * 1024 * 1024) throw IOException("Файл слишком большой для превью")
        return Data.makeFromBytes(data).use { source ->
            Codec.makeFromData(source).use { codec ->
                val factor = min(1.0, edge.toDouble() / maxOf(codec.width, codec.height))
                val width = max(1, (codec.width * factor).toInt())
                val height = max(1, (codec.height * factor).toInt())
                val native = Bitmap()
                try {
                    check(native.allocPixels(codec.imageInfo.withWidthHeight(width, height)))
                    codec.readPixels(native)
                    native.setImmutable()
                    native.asComposeImageBitmap()
                } catch (failure: Exception) {
                    // On failure the native pixels are released here; on success they belong to
                    // the returned bitmap.
                    native.close()
                    throw failure
                }
            }
        }
    }
}
