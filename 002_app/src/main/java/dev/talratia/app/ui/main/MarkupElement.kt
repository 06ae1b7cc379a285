/*
 * Defines the closed set of markup shapes (straight lines, freehand strokes and numbered arrows),
 * each with a java.awt colour and a string id that defaults to a fresh random UUID.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset
import java.awt.Color
import java.util.UUID

// Элементы разметки, различаемые по уникальному id.
sealed class MarkupElement {
    abstract val id: String

    /**
     * Data classes compare by their fields, so list comparisons in MarkupHistory treat elements
     * with equal fields as equal.
     */
    data class StraightLine(
        override val id: String = UUID.randomUUID().toString(),
        val start: Offset,
        val end: Offset,
        val color: Color
    ) : MarkupElement()

    data class FreeHand(
        override val id: String = UUID.randomUUID().toString(),
        val points: List<Offset>,
        val color: Color
    ) : MarkupElement()

    data class NumberedArrow(
        override val id: String = UUID.randomUUID().toString(),
        val position: Offset,
        val end: Offset,
        val number: Int,
        val color: Color,
        val note: String = ""
    ) : MarkupElement()
}
