/*
 * Defines the markup shapes drawn on an image as immutable data classes: a straight segment, a
 * freehand path of points, and an arrow that carries a number.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.geometry.Offset
import java.awt.Color
import java.util.UUID

sealed class MarkupElement {
    /**
     * Each subtype gives id a fresh random UUID by default. Because id takes part in data-class
     * equality, two otherwise identical shapes compare unequal unless one is a copy.
     */
    abstract val id: String

    /** Прямая линия */
    data class StraightLine(
        override val id: String = UUID.randomUUID().toString(),
        val start: Offset,
        val end: Offset,
        val color: Color
    ) : MarkupElement()

    /** Линия от руки (карандаш) */
    data class FreeHand(
        override val id: String = UUID.randomUUID().toString(),
        val points: List<Offset>, /**< Точки, созданные при рисовании от руки */
        val color: Color
    ) : MarkupElement()

    /** Стрелка с цифрой */
    data class NumberedArrow(
        override val id: String = UUID.randomUUID().toString(),
        val position: Offset,
        val end: Offset,
        val number: Int,
        val color: Color
    ) : MarkupElement()
}
