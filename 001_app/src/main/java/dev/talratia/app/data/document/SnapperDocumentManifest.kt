/*
 * Converts a document's size, density, markup and optional video-frame origin into a JSON manifest
 * and back. encode builds the JSON tree with elementJson and putPoint, then runs decode on its own
 * output, so a manifest is written only if it would also load. decode reads the format tag,
 * version, density and video source, then the elements, and stops at the first failed check with
 * an exception. A document gets version 2 only when it has a video origin; otherwise it gets
 * version 1.
 */
package dev.talratia.app.data.document

import androidx.compose.ui.geometry.Offset
import dev.talratia.app.ui.main.MarkupElement
import dev.talratia.app.ui.main.MarkupSnapshot
import dev.talratia.app.video.VideoFrameOrigin
import java.awt.Color
import java.util.UUID
import kotlin.math.absoluteValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.JsonObjectBuilder

object SnapperDocumentManifest {
    /**
     * The element cap limits the length of the elements array. The point cap limits the total
     * number of points across all elements.
     */
    private const val MAX_ELEMENTS = 10_000
    private const val MAX_POINTS = 100_000
    /**
     * Both encode and decode compare this limit of 2 * 1024 * 1024 = 2,097,152 against the byte
     * length of the text.
     */
    const val MAX_BYTES = 2 * 1024 * 1024

    fun encode(document: SnapperDocument): ByteArray {
        val bytes = buildJsonObject {
            put("format", "snapper-document")
            // A version 2 manifest must say "pixels" and have a density of exactly 1f. If a video
            // document has any other density, the decode call below rejects it.
            put("version", if (document.videoOrigin == null) 1 else 2)
            put("width", document.image.width)
            put("height", document.image.height)
            put("density", document.density)
            document.videoOrigin?.let { origin ->
                put("measurementMode", "pixels")
                putJsonObject("videoSource") {
                    put("assetId", origin.assetId)
                    put("ptsUs", origin.presentationTimeUs)
                }
            }
            // java.awt.Color.rgb packs alpha into the top byte. decode rebuilds the colour with
            // hasalpha = true, so the alpha value survives the round trip.
            put("paintColor", document.markup.color.rgb)
            putJsonArray("elements") {
                document.markup.elements.forEach { add(elementJson(it)) }
            }
        }.toString().toByteArray()
        require(bytes.size <= MAX_BYTES) { "Разметка слишком большая" }
        // The written manifest must pass the same validation as a loaded one.
        decode(bytes)
        return bytes
    }

    fun decode(bytes: ByteArray): DocumentManifest {
        require(bytes.size <= MAX_BYTES) { "Разметка слишком большая" }
        // If the text is not valid JSON, or its root is not an object, the JSON library throws.
        val root = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        require(root.getValue("format").jsonPrimitive.content == "snapper-document") { "Неизвестный формат" }
        val version = root.getValue("version").jsonPrimitive.int.also { require(it in 1..2) { "Версия документа не поддерживается" } }
        // NaN and infinite values fail isFinite. As a result, only values in (0, 1000] pass.
        val density = root.getValue("density").jsonPrimitive.float.also { require(it.isFinite() && it > 0f && it <= 1_000f) { "Некорректная density" } }
        val videoOrigin = if (version == 2) {
            require(root.getValue("measurementMode").jsonPrimitive.content == "pixels" && density == 1f)
            val source = root.getValue("videoSource").jsonObject
            // The id is parsed only to check that it is a valid UUID. The string as written is
            // what gets stored.
            val id = source.getValue("assetId").jsonPrimitive.content.also { UUID.fromString(it) }
            val pts = source.getValue("ptsUs").jsonPrimitive.long
            // The largest allowed timestamp is 1,800,000,000 µs, which is 1,800 s or 30 minutes.
            require(pts in 0..1_800_000_000L)
            VideoFrameOrigin(id, pts)
        } else null
        val elements = root.getValue("elements").jsonArray
        require(elements.size <= MAX_ELEMENTS) { "Слишком много элементов" }
        var points = 0
        // Each call to pt reads one point and adds 1 to the shared points counter.
        fun pt(item: JsonObject, key: String) = point(item.getValue(key)).also { points++ }
        val parsed = elements.map { value ->
            val item = value.jsonObject
            val id = item.getValue("id").jsonPrimitive.content
            require(id.isNotBlank() && id.length <= 256) { "Некорректный id элемента" }
            val color = Color(item.getValue("color").jsonPrimitive.int, true)
            when (item.getValue("type").jsonPrimitive.content) {
                "straight_line" -> MarkupElement.StraightLine(id, pt(item, "start"), pt(item, "end"), color)
                "free_hand" -> {
                    val path = item.getValue("points").jsonArray
                    require(path.size in 2..MAX_POINTS) { "Некорректный контур" }
                    // Freehand points are read through point directly, not through pt. The whole
                    // path length is therefore added to the counter at once.
                    points += path.size
                    MarkupElement.FreeHand(id, path.map(::point), color)
                }
                "numbered_arrow" -> {
                    val number = item.getValue("number").jsonPrimitive.int
                    val note = item.getValue("note").jsonPrimitive.content
                    // The number must lie between 1 and Int.MAX_VALUE - 1.
                    require(number > 0 && number < Int.MAX_VALUE && note.length <= 16_384) { "Некорректная стрелка" }
                    MarkupElement.NumberedArrow(id, pt(item, "position"), pt(item, "end"), number, color, note)
                }
                else -> error("Тип разметки не поддерживается")
            }.also { require(points <= MAX_POINTS) { "Слишком много точек" } }
        }
        // Ids "a", "b", "a" produce a set of size 2 against 3 elements, so the document is
        // rejected.
        require(parsed.map { it.id }.toSet().size == parsed.size) { "Повторяющийся id элемента" }
        return DocumentManifest(
            width = root.getValue("width").jsonPrimitive.int,
            height = root.getValue("height").jsonPrimitive.int,
            density = density,
            markup = MarkupSnapshot(parsed, Color(root.getValue("paintColor").jsonPrimitive.int, true)),
            videoOrigin = videoOrigin
        )
    }

    /**
     * A point must be a JSON array of exactly two numbers, [x, y], and each must lie within
     * ±10,000,000.
     */
    private fun point(value: JsonElement): Offset {
        val pair = value.jsonArray
        require(pair.size == 2) { "Некорректная точка" }
        val x = pair[0].jsonPrimitive.float
        val y = pair[1].jsonPrimitive.float
        require(x.isFinite() && y.isFinite() && x.absoluteValue <= 10_000_000f && y.absoluteValue <= 10_000_000f) { "Некорректные координаты" }
        return Offset(x, y)
    }

    /**
     * For each element type, this writes the same keys that decode reads for that type.
     */
    private fun elementJson(element: MarkupElement): JsonObject = buildJsonObject {
        put("id", element.id)
        when (element) {
            is MarkupElement.StraightLine -> {
                put("type", "straight_line"); put("color", element.color.rgb); putPoint("start", element.start); putPoint("end", element.end)
            }
            is MarkupElement.FreeHand -> {
                put("type", "free_hand"); put("color", element.color.rgb)
                putJsonArray("points") {
                    element.points.forEach { add(buildJsonArray { add(it.x); add(it.y) }) }
                }
            }
            is MarkupElement.NumberedArrow -> {
                put("type", "numbered_arrow"); put("color", element.color.rgb); putPoint("position", element.position);
                putPoint("end", element.end); put("number", element.number); put("note", element.note)
            }
        }
    }

    /**
     * Writes a point as [x, y], the same two-element array that point expects.
     */
    private fun JsonObjectBuilder.putPoint(name: String, offset: Offset) =
        putJsonArray(name) { add(offset.x); add(offset.y) }
}
