/*
 * Writes the current snapshot, its markup and a summary to fixed files in a hidden folder under
 * the user's home directory. publish writes the raw PNG and the rendered PNG when there is a
 * snapshot, then markup.json, then state.json, which points at the other files. clear deletes both
 * PNGs and rewrites the two JSON files as empty state. Both methods are synchronized on the
 * instance, so two callers never interleave their writes to these files. All JSON is built by
 * string templates, with escape quoting every string value.
 */
package dev.talratia.app.mcp

import androidx.compose.ui.geometry.Offset
import dev.talratia.app.domain.usecase.PngImageWriter
import dev.talratia.app.domain.usecase.RenderImageUseCase
import dev.talratia.app.ui.main.ImageSpec
import dev.talratia.app.ui.main.MarkupElement
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant

class SnapperMcpStateStore(
    private val renderImageUseCase: RenderImageUseCase,
) {
    /**
     * Every path is fixed, so each publish or clear overwrites the last one and only the latest
     * state is kept on disk.
     */
    private val stateDir = File(System.getProperty("user.home"), ".snapper-mcp")
    private val rawImageFile = File(stateDir, "selected.png")
    private val renderedImageFile = File(stateDir, "selected_with_markup.png")
    private val markupFile = File(stateDir, "markup.json")
    private val stateFile = File(stateDir, "state.json")

    @Synchronized
    fun publish(
        snapshot: BufferedImage?,
        elements: List<MarkupElement>,
        spec: ImageSpec,
        color: Color,
        source: String,
    ) {
        stateDir.mkdirs()
        val updatedAt = Instant.now().toString()

        if (snapshot != null) {
            // A density of zero or less becomes 1f, so 0f or -2f both give a factor of 1, while
            // 2.5f passes through unchanged.
            val density = spec.density.takeIf { it > 0f } ?: 1f
            PngImageWriter.write(
                image = snapshot,
                file = rawImageFile,
                factor = density,
            )

            // A failed render removes the earlier rendered file, so state.json names none rather
            // than one of older markup. The raw PNG is still written and publish carries on.
            renderImageUseCase.render(
                factor = density,
                snapshot = snapshot,
                currentLines = elements,
                color = color,
            ).onFailure { renderedImageFile.delete() }.getOrNull()?.let { rendered ->
                PngImageWriter.write(
                    image = rendered,
                    file = renderedImageFile,
                    factor = density,
                )
            }
        }

        // markup.json is written even without a snapshot, so markup can be published with no
        // image.
        markupFile.writeText(
            markupJson(
                elements = elements,
                spec = spec,
                updatedAt = updatedAt,
            ),
            Charsets.UTF_8,
        )

        // state.json goes last because stateJson checks whether the rendered PNG exists at that
        // moment. When snapshot is null, older PNGs are left on disk, but both paths are reported
        // as null.
        stateFile.writeText(
            stateJson(
                snapshot = snapshot,
                elements = elements,
                spec = spec,
                source = source,
                updatedAt = updatedAt,
            ),
            Charsets.UTF_8,
        )
    }

    @Synchronized
    fun clear() {
        // The folder is recreated first so the writes below succeed even if it was removed after a
        // publish.
        stateDir.mkdirs()
        rawImageFile.delete()
        renderedImageFile.delete()
        // An empty element list with a 0×0, density 0 spec gives markup.json the same shape that
        // publish writes.
        markupFile.writeText(
            markupJson(
                elements = emptyList(),
                spec = ImageSpec(width = 0, height = 0, density = 0f),
                updatedAt = Instant.now().toString(),
            ),
            Charsets.UTF_8,
        )
        // This state is written by hand with fewer fields than stateJson, with no source, size,
        // density or markup_count. Its timestamp comes from a separate Instant.now() call, so it
        // can differ slightly from the one in markup.json.
        stateFile.writeText(
            """
            {
              "has_image": false,
              "raw_image_path": null,
              "rendered_image_path": null,
              "markup_path": "${escape(markupFile.absolutePath)}",
              "updated_at": "${Instant.now()}"
            }
            """.trimIndent(),
            Charsets.UTF_8,
        )
    }

    private fun stateJson(
        snapshot: BufferedImage?,
        elements: List<MarkupElement>,
        spec: ImageSpec,
        source: String,
        updatedAt: String,
    ): String = """
        {
          "has_image": ${snapshot != null},
          "source": "${escape(source)}",
          "width": ${snapshot?.width ?: spec.width},
          "height": ${snapshot?.height ?: spec.height},
          "density": ${spec.density},
          "markup_count": ${elements.size},
          "raw_image_path": ${jsonStringOrNull(if (snapshot != null) rawImageFile.absolutePath else null)},
          "rendered_image_path": ${jsonStringOrNull(if (snapshot != null && renderedImageFile.exists()) renderedImageFile.absolutePath else null)},
          "markup_path": "${escape(markupFile.absolutePath)}",
          "updated_at": "${escape(updatedAt)}"
        }
        """.trimIndent()

    private fun markupJson(
        elements: List<MarkupElement>,
        spec: ImageSpec,
        updatedAt: String,
    ): String {
        // Each element goes on its own line, indented four spaces and joined by ",\n". An empty
        // list yields an empty string, which leaves an empty array.
        val items = elements.joinToString(separator = ",\n") { element ->
            "    ${elementJson(element)}"
        }
        return """
            {
              "updated_at": "${escape(updatedAt)}",
              "image": {
                "width": ${spec.width},
                "height": ${spec.height},
                "density": ${spec.density}
              },
              "elements": [
            $items
              ]
            }
            """.trimIndent()
    }

    /**
     * Points are printed with Kotlin's Float formatting, so x = 12f appears as 12.0. Each element
     * type has its own fields, with numbered_arrow adding its number.
     */
    private fun elementJson(element: MarkupElement): String = when (element) {
        is MarkupElement.StraightLine -> """
            {"id":"${escape(element.id)}","type":"straight_line","start":${pointJson(element.start.x, element.start.y)},"end":${pointJson(element.end.x, element.end.y)},"color":"${colorJson(element.color)}"}
            """.trimIndent()

        is MarkupElement.FreeHand -> """
            {"id":"${escape(element.id)}","type":"free_hand","points":[${element.points.joinToString { pointJson(it.x, it.y) }}],"color":"${colorJson(element.color)}"}
            """.trimIndent()

        is MarkupElement.NumberedArrow -> """
            {"id":"${escape(element.id)}","type":"numbered_arrow","number":${element.number},"position":${pointJson(element.position.x, element.position.y)},"end":${pointJson(element.end.x, element.end.y)},"color":"${colorJson(element.color)}"}
            """.trimIndent()
    }

    private fun pointJson(x: Float, y: Float): String = """{"x":$x,"y":$y}"""

    /**
     * The colour is written as lowercase #rrggbbaa with alpha last, so opaque red becomes
     * "#ff0000ff".
     */
    private fun colorJson(color: Color): String =
        "#%02x%02x%02x%02x".format(color.red, color.green, color.blue, color.alpha)

    /**
     * A null value becomes the bare JSON literal null, and anything else is escaped and quoted.
     */
    private fun jsonStringOrNull(value: String?): String =
        value?.let { "\"${escape(it)}\"" } ?: "null"

    /**
     * Only the backslash, the double quote, newline, carriage return and tab are escaped. Every
     * other character is copied as it is.
     */
    private fun escape(value: String): String = buildString {
        value.forEach { char ->
            when (char) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(char)
            }
        }
    }
}
