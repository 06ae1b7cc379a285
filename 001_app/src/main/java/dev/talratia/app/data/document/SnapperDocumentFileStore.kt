/*
 * Saves and loads a document as a zip archive holding exactly two entries, a manifest and the
 * source image as PNG. Writing encodes the manifest and checks the pixel count before streaming
 * both entries through the storage's atomic write. Reading caps the archive size, each entry's
 * size and the pixel count, collects the two entries into a map, and requires the decoded image's
 * size to match the manifest.
 */
package dev.talratia.app.data.document

import dev.talratia.app.data.repository.WorkspaceFileStorage

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import javax.imageio.ImageIO

class SnapperDocumentFileStore(private val storage: WorkspaceFileStorage = WorkspaceFileStorage()) {
    fun write(file: File, document: SnapperDocument) {
        val manifest = SnapperDocumentManifest.encode(document)
        // Both the encoding and this check run before the storage call, so a rejected document
        // writes nothing.
        validateDimensions(document.image.width, document.image.height)

        storage.writeAtomic(file.absoluteFile) { output ->
            ZipOutputStream(output).use { zip ->
                zip.putNextEntry(ZipEntry(MANIFEST_ENTRY))
                zip.write(manifest)
                zip.closeEntry()

                zip.putNextEntry(ZipEntry(ORIGINAL_ENTRY))
                // ImageIO.write returns false when no PNG writer exists; check turns that into an
                // IllegalStateException.
                check(ImageIO.write(document.image, "png", zip)) { "PNG encoder unavailable" }
                zip.closeEntry()
            }
        }
    }

    fun read(file: File): SnapperDocument {
        return try {
            // Compares the compressed on-disk size, before any inflation, against the 128 MiB
            // archive cap.
            require(file.length() <= MAX_ARCHIVE_BYTES) { "Документ слишком большой" }
            val entries = mutableMapOf<String, ByteArray>()
            ZipInputStream(file.inputStream().buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Any entry name other than the two known ones fails the whole read.
                    val limit = when (entry.name) {
                        MANIFEST_ENTRY -> MAX_MANIFEST_BYTES
                        ORIGINAL_ENTRY -> MAX_PNG_BYTES
                        else -> error("Неизвестный файл в документе")
                    }
                    // Without this, a repeated name would silently overwrite the first copy in the
                    // map.
                    require(!entry.isDirectory && entry.name !in entries) { "Повторяющаяся запись в документе" }
                    // entry.size is -1 when the zip header omits it, which passes here; the
                    // bounded read below still enforces the limit.
                    require(entry.size <= limit) { "Содержимое документа слишком большое" }
                    // One extra byte reveals entries larger than the limit regardless of the declared size.
                    val bytes = zip.readNBytes(limit + 1)
                    // For the manifest, readNBytes returns at most 2 MiB + 1 bytes; receiving that
                    // extra byte means the entry is too large.
                    require(bytes.size <= limit) { "Содержимое документа слишком большое" }
                    entries[entry.name] = bytes
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }

            val manifest = SnapperDocumentManifest.decode(
                entries[MANIFEST_ENTRY] ?: error("Нет $MANIFEST_ENTRY")
            )
            // A missing entry fails through error and is then wrapped like any other failure.
            val image = decodePng(entries[ORIGINAL_ENTRY] ?: error("Нет $ORIGINAL_ENTRY"))
            require(image.width == manifest.width && image.height == manifest.height) {
                "Размер исходника не совпадает с разметкой"
            }
            SnapperDocument(image = image, density = manifest.density, markup = manifest.markup, videoOrigin = manifest.videoOrigin)
        } catch (error: Exception) {
            throw IOException(
                "Не удалось открыть документ .snapper: ${error.message}. " +
                    "Текущий документ сохранён в редакторе.",
                error
            )
        }
    }

    private fun decodePng(bytes: ByteArray): BufferedImage {
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
            val readers = ImageIO.getImageReaders(input)
            require(readers.hasNext()) { "Исходное изображение повреждено" }
            // Only the first reader that claims the stream is used.
            val reader = readers.next()
            try {
                require(reader.formatName.equals("png", ignoreCase = true)) {
                    "Исходник должен быть PNG"
                }
                reader.setInput(input)
                // Width and height come from the header before read(0), so an oversized image is
                // rejected without decoding its pixels.
                validateDimensions(reader.getWidth(0), reader.getHeight(0))
                return reader.read(0)
            } finally {
                reader.dispose()
            }
        }
    }

    private fun validateDimensions(width: Int, height: Int) {
        // The product is taken as Long so large sides cannot overflow Int; 4000 × 4000 =
        // 16,000,000 is the largest square allowed.
        require(width > 0 && height > 0 && width.toLong() * height <= MAX_PIXELS) {
            "Допустимо до 16 миллионов пикселей"
        }
    }

    private companion object {
        const val MANIFEST_ENTRY = "document.json"
        const val ORIGINAL_ENTRY = "original.png"
        const val MAX_ARCHIVE_BYTES = 128L * 1024L * 1024L
        const val MAX_MANIFEST_BYTES = 2 * 1024 * 1024
        const val MAX_PNG_BYTES = 64 * 1024 * 1024
        const val MAX_PIXELS = 16_000_000L
    }
}
