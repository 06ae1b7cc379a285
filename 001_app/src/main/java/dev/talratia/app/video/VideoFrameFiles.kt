/*
 * Saves video frames as PNG files, each with a sidecar properties file named after it. The sidecar
 * records the source asset id, the presentation time and whether the frame was extracted or
 * rendered. Both files are written through atomic workspace storage, and reads parse the sidecar
 * back, giving null when it is missing or malformed.
 */
package dev.talratia.app.video

import dev.talratia.app.data.repository.WorkspaceFileStorage
import java.io.File
import java.util.Properties
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.io.use

object VideoFrameFiles {
    fun save(directory: File, asset: VideoAsset, frame: VideoFrame): File {
        val file = File(directory, "frame-${frame.presentationTimeUs}-${UUID.randomUUID()}.png")
        val sidecar = sidecar(file)
        val storage = WorkspaceFileStorage()
        // Any failure, including ImageIO having no PNG writer, deletes both the image and the
        // sidecar so no half-saved frame is left, then rethrows.
        return try {
            storage.writeAtomic(file) { output ->
                check(ImageIO.write(frame.image, "png", output))
            }
            writeOrigin(
                file,
                VideoFrameOrigin(asset.id, frame.presentationTimeUs),
                extracted = true
            )
            file
        } catch (error: Exception) {
            file.delete()
            sidecar.delete()
            throw error
        }
    }

    /**
     * Rewrites only the sidecar, and extracted defaults to false, which marks the frame as
     * rendered.
     */
    fun writeOrigin(file: File, origin: VideoFrameOrigin, extracted: Boolean = false) {
        WorkspaceFileStorage().writeAtomic(sidecar(file)) { output ->
            Properties().apply {
                setProperty("version", "1")
                setProperty("assetId", origin.assetId)
                setProperty("ptsUs", origin.presentationTimeUs.toString())
                setProperty("kind", if (extracted) "extracted" else "rendered")
            }.store(output, "Video frame source; measurements in pixels")
        }
    }

    fun origin(file: File): VideoFrameOrigin? = metadata(file)?.origin

    /**
     * Gives null for rendered frames, while origin still returns their source.
     */
    fun extractedOrigin(file: File): VideoFrameOrigin? =
        metadata(file)?.takeIf { it.extracted }?.origin

    private data class Metadata(val origin: VideoFrameOrigin, val extracted: Boolean)

    private fun metadata(file: File): Metadata? {
        val source = sidecar(file)
        /**
         * A missing sidecar, or one over 4,096 bytes, is rejected before parsing.
         */
        if (!source.isFile || source.length() > 4_096) return null
        /**
         * Any parse or check failure becomes null. This covers a wrong version, an id that is not
         * a UUID, and a ptsUs that is missing or outside 0 to 30 minutes.
         */
        return runCatching {
            val properties = Properties().also { source.inputStream().use(it::load) }
            require(properties.getProperty("version") == "1")
            val id = properties.getProperty("assetId")
            UUID.fromString(id)
            val pts = properties.getProperty("ptsUs").toLong()
            require(pts in 0..(30 * 60_000_000L))
            val kind = properties.getProperty("kind")
            // For example, a sidecar with no kind and ptsUs 1500000 on frame-1500000-<uuid>.png
            // counts as extracted, but with ptsUs 2000000 it does not.
            val extracted = when {
                kind == "extracted" -> true
                // Sidecars without a kind count as extracted when the file name carries the same timestamp.
                kind == null -> legacyFrameName.matchEntire(file.name)?.groupValues?.get(1) ==
                    pts.toString()
                else -> false
            }
            Metadata(VideoFrameOrigin(id, pts), extracted)
        }.getOrNull()
    }

    private fun sidecar(file: File) = File(file.parentFile, "${file.name}.video-frame.properties")

    private val legacyFrameName = Regex(
        "frame-([0-9]+)-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-" +
            "[0-9a-f]{4}-[0-9a-f]{12}\\.png"
    )
}
