/*
 * Draws markup elements onto a new copy of a snapshot image using Java2D and returns the copy as a
 * Result. render copies the pixels, sets antialiasing and a base stroke and font scaled by factor,
 * and sends each element that passes isElementValid to a drawing routine chosen by the element's
 * kind. All routines share one Graphics2D and change its color, stroke and font. Dimension lines
 * restore the stroke they found, while numbered arrows reset the stroke and font to render's base
 * values. Exceptions thrown inside the try become a failed Result, and the graphics context is
 * disposed whether drawing succeeds or fails.
 */
package dev.talratia.app.domain.usecase

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import dev.talratia.app.ui.main.MarkupElement
import dev.talratia.app.ui.main.MeasurementSummary
import dev.talratia.app.ui.main.buildDimensionGeometry
import dev.talratia.app.ui.main.buildMeasurementSummary
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object MarkupRenderer {

    /**
     * factor scales every size, so factor 2 gives a 4px base stroke and a 24pt label font. The
     * color argument is only the starting color, because each branch sets the element's own color
     * before it draws anything.
     */
    fun render(factor: Float, snapshot: BufferedImage, elements: List<MarkupElement>, color: Color = Color.RED): Result<BufferedImage> {
        // 1. Безопасно получаем тип изображения
        val imageType = snapshot.type.takeIf { it != BufferedImage.TYPE_CUSTOM } ?: BufferedImage.TYPE_INT_ARGB

        // The BufferedImage constructor rejects TYPE_CUSTOM, which is why the type above falls
        // back to ARGB. The snapshot itself is never drawn on.
        val outputImage = BufferedImage(snapshot.width, snapshot.height, imageType)
        val g2d = outputImage.createGraphics()

        return try {
            // The snapshot is painted first so that the markup lies on top of it.
            g2d.drawImage(snapshot, 0, 0, null)

            g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            g2d.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            )

            val strokeWidth = 2f * factor
            g2d.color = color
            g2d.stroke = BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // The size is truncated, so factor 0.5 gives a 6pt font. drawLabel measures text with
            // this font.
            g2d.font = Font("Arial", Font.BOLD, (12 * factor).toInt())

            // Elements are painted in list order, so later ones cover earlier ones. Invalid
            // elements are skipped without any error.
            elements.forEach { element ->
                if (isElementValid(element)) {
                    drawElement(g2d, element, factor, strokeWidth)
                }
            }

            Result.success(outputImage)
        } catch (e: Exception) {
            e.printStackTrace()
            // A partly drawn image is thrown away, and the caller gets only the exception.
            Result.failure(e)
        } finally {
            // A failure in dispose is swallowed so that it cannot replace the Result that was
            // already chosen.
            try {
                g2d.dispose()
            } catch (e: Exception) {
                // Игнорируем при dispose
            }
        }
    }

    /**
     * FreeHand draws with whatever stroke is current, which is the base stroke because the other
     * two branches restore or reset it.
     */
    private fun drawElement(g2d: Graphics2D, element: MarkupElement, factor: Float, strokeWidth: Float) {
        when (element) {
            is MarkupElement.StraightLine ->
                drawStraightLine(g2d, element, factor)
            is MarkupElement.FreeHand ->
                drawFreeHand(g2d, element)
            is MarkupElement.NumberedArrow ->
                drawNumberedArrow(g2d, element, factor, strokeWidth)
        }
    }

    private fun drawStraightLine(g2d: Graphics2D, element: MarkupElement.StraightLine, factor: Float) {
        drawDimension(g2d, element.start, element.end, buildMeasurementSummary(element.start, element.end, factor), factor, element.color)
    }

    private fun drawDimension(g2d: Graphics2D, start: Offset, end: Offset, summary: MeasurementSummary, factor: Float, color: Color) {
        val previousStroke = g2d.stroke
        // When the geometry is null, the method returns before changing the stroke or color, and
        // nothing is drawn.
        val geometry = buildDimensionGeometry(start, end, factor) ?: return

        g2d.color = color
        // Extension lines use 1.5 × factor but never less than 1px, so factor 0.5 clamps to 1.
        g2d.stroke = BasicStroke(max(1.0f, 1.5f * factor), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g2d.drawLine(geometry.startExtensionStart.x.toInt(), geometry.startExtensionStart.y.toInt(), geometry.startExtensionEnd.x.toInt(), geometry.startExtensionEnd.y.toInt())
        g2d.drawLine(geometry.endExtensionStart.x.toInt(), geometry.endExtensionStart.y.toInt(), geometry.endExtensionEnd.x.toInt(), geometry.endExtensionEnd.y.toInt())

        g2d.stroke = BasicStroke(max(1.0f, 2.0f * factor), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g2d.drawLine(geometry.dimensionStart.x.toInt(), geometry.dimensionStart.y.toInt(), geometry.dimensionEnd.x.toInt(), geometry.dimensionEnd.y.toInt())
        fillArrowHead(g2d, geometry.dimensionStart, geometry.startArrowWingA, geometry.startArrowWingB)
        fillArrowHead(g2d, geometry.dimensionEnd, geometry.endArrowWingA, geometry.endArrowWingB)

        // The label is drawn last so that it sits above the dimension line and the arrowheads.
        drawLabel(
            g2d = g2d,
            text = summary.totalLabel,
            centerX = geometry.labelCenter.x.toInt(),
            centerY = geometry.labelCenter.y.toInt(),
            color = color
        )

        // Only the stroke is restored, so the element color stays set on g2d.
        g2d.stroke = previousStroke
    }

    private fun fillArrowHead(g2d: Graphics2D, a: Offset, b: Offset, c: Offset) {
        // toInt truncates toward zero, so the triangle corners can move by up to a pixel. Point a
        // is the tip and b and c are the wings.
        val polygon = Polygon(intArrayOf(a.x.toInt(), b.x.toInt(), c.x.toInt()), intArrayOf(a.y.toInt(), b.y.toInt(), c.y.toInt()), 3)
        g2d.fill(polygon)
    }

    private fun drawLabel(g2d: Graphics2D, text: String, centerX: Int, centerY: Int, color: Color) {
        val previousColor = g2d.color
        val metrics = g2d.fontMetrics
        // For centering, x subtracts half the width (integer division). y moves the baseline by
        // (ascent − descent) / 2, so ascent 12 and descent 3 give centerY + 4.
        val x = centerX - metrics.stringWidth(text) / 2
        val y = centerY + (metrics.ascent - metrics.descent) / 2
        // Pure red has luminance 0.2126 and gets a white outline. Yellow has 0.9278 and gets a
        // black one.
        val outlineColor = if (luminance(color) > 0.45) Color.BLACK else Color.WHITE

        g2d.color = outlineColor
        // Eight copies offset by one pixel form a halo behind the main text.
        for (dx in -1..1) {
            for (dy in -1..1) {
                if (dx == 0 && dy == 0) continue
                g2d.drawString(text, x + dx, y + dy)
            }
        }

        g2d.color = color
        g2d.drawString(text, x, y)
        g2d.color = previousColor
    }

    private fun luminance(color: Color): Double {
        // Applies Rec. 709 weights to the raw 0–255 channels, giving a value from 0 to 1.
        return (0.2126 * color.red + 0.7152 * color.green + 0.0722 * color.blue) / 255.0
    }

    private fun drawFreeHand(g2d: Graphics2D, element: MarkupElement.FreeHand) {
        g2d.color = element.color
        // Используем List<Offset> из FreeHand
        val points = element.points
        // A list with zero points or one point draws nothing.
        if (points.size > 1) {
            for (i in 0 until points.size - 1) {
                val p1 = points[i]
                val p2 = points[i + 1]
                g2d.drawLine(
                    p1.x.toInt(), p1.y.toInt(),
                    p2.x.toInt(), p2.y.toInt()
                )
            }
        }
    }

    private fun drawNumberedArrow(
        g2d: Graphics2D,
        element: MarkupElement.NumberedArrow,
        factor: Float,
        strokeWidth: Float
    ) {
        val p = element.position
        val end = element.end
        val radius = 12f * factor
        val strokeWidthArrow = 2f * factor

        // 1. Линия
        g2d.color = element.color
        g2d.stroke = BasicStroke(
            strokeWidthArrow,
            BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND
        )
        g2d.drawLine(p.x.toInt(), p.y.toInt(), end.x.toInt(), end.y.toInt())

        // 2. Стрелка
        val angle = atan2((end.y - p.y).toDouble(), (end.x - p.x).toDouble())
        val arrowHeadLength = 10f * factor
        val arrowAngle = Math.toRadians(30.0)

        g2d.drawLine(
            end.x.toInt(),
            end.y.toInt(),
            (end.x - arrowHeadLength * cos(angle - arrowAngle)).toInt(),
            (end.y - arrowHeadLength * sin(angle - arrowAngle)).toInt()
        )
        g2d.drawLine(
            end.x.toInt(),
            end.y.toInt(),
            (end.x - arrowHeadLength * cos(angle + arrowAngle)).toInt(),
            (end.y - arrowHeadLength * sin(angle + arrowAngle)).toInt()
        )

        // 3. Точка с номером
        g2d.color = Color.WHITE
        // The circle is drawn after the line so that its white fill covers the start of the line.
        // The colored outline is drawn next.
        g2d.fillOval(
            (p.x - radius).toInt(),
            (p.y - radius).toInt(),
            (radius * 2).toInt(),
            (radius * 2).toInt()
        )

        g2d.color = element.color
        g2d.drawOval(
            (p.x - radius).toInt(),
            (p.y - radius).toInt(),
            (radius * 2).toInt(),
            (radius * 2).toInt()
        )

        // 4. Текст номера
        val text = element.number.toString()
        g2d.font = Font("Arial", Font.BOLD, (14 * factor).toInt())
        val metrics = g2d.fontMetrics
        // ascent / 2 is integer division, and the −2 is a fixed pixel nudge that does not scale
        // with factor.
        val x = p.x - metrics.stringWidth(text) / 2
        val y = p.y + (metrics.ascent / 2) - 2

        g2d.drawString(text, x.toInt(), y.toInt())

        // Возвращаем шрифт и толщину линии
        g2d.font = Font("Arial", Font.BOLD, (12 * factor).toInt())
        g2d.stroke = BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    }

    /**
     * isSpecified rejects Offset.Unspecified. An empty FreeHand list passes because all is true on
     * empty input, but it draws nothing.
     */
    private fun isElementValid(element: MarkupElement): Boolean {
        return when (element) {
            is MarkupElement.StraightLine ->
                element.start.isSpecified && element.end.isSpecified
            is MarkupElement.FreeHand ->
                element.points.all { it.isSpecified }
            is MarkupElement.NumberedArrow ->
                element.position.isSpecified && element.end.isSpecified
        }
    }
}
