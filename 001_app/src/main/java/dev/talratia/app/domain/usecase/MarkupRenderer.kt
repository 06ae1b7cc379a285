/*
 * Draws markup annotations onto a copy of a screenshot and returns the copy wrapped in a Result.
 * render copies the snapshot's pixels into a new ARGB image, sets up antialiasing, stroke and font
 * scaled by factor, then sends each element that passes isElementValid to drawElement. drawElement
 * picks a drawer by element type. The drawers share one Graphics2D, so each one either restores
 * the stroke and font it changed or relies on the defaults set in render. The optional
 * checkCancelled callback is polled between rows and between elements so a long render can be
 * abandoned.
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
import java.util.concurrent.CancellationException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object MarkupRenderer {
    /**
     * factor scales every stroke width, font size, radius and arrow length, so a factor of 2
     * doubles them all; coordinates in elements are used as they are, without scaling.
     */
    fun render(
        factor: Float,
        snapshot: java.awt.image.BufferedImage,
        elements: List<MarkupElement>,
        color: Color = Color.RED,
        checkCancelled: () -> Unit = {},
    ): Result<java.awt.image.BufferedImage> {
        // Each call to checkCancelled is expected to throw to stop work. This one and the calls in
        // the row loop sit outside the try, so they propagate directly instead of becoming a
        // failed Result.
        checkCancelled()

        // The copy is drawn on, so the caller's snapshot is left unchanged.
        val outputImage = java.awt.image.BufferedImage(
            snapshot.width,
            snapshot.height,
            java.awt.image.BufferedImage.TYPE_INT_ARGB,
        )
        // One reused row buffer copies the image a scanline at a time, so cancellation is checked
        // once per row: an 800-row image gets 800 checks.
        val row = IntArray(snapshot.width)
        for (y in 0 until snapshot.height) {
            checkCancelled()
            snapshot.getRGB(0, y, snapshot.width, 1, row, 0, snapshot.width)
            outputImage.setRGB(0, y, snapshot.width, 1, row, 0, snapshot.width)
        }

        val g2d = outputImage.createGraphics()
        return try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

            // This width is set again at the end of drawNumberedArrow, so the elements after it
            // still draw with it.
            val strokeWidth = 2f * factor
            g2d.color = color
            g2d.stroke = BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // Size is truncated to Int, so factor 1.5 gives 18 pt and factor 0.05 gives 0.
            g2d.font = Font("Arial", Font.BOLD, (12 * factor).toInt())

            for (element in elements) {
                checkCancelled()
                // Elements with unspecified coordinates are skipped silently rather than failing
                // the whole render.
                if (!isElementValid(element)) continue
                drawElement(g2d, element, factor, strokeWidth)
            }
            Result.success(outputImage)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        } finally {
            // dispose runs on success, failure and cancellation, and any error it raises is
            // ignored so it cannot hide the real outcome.
            try { g2d.dispose() } catch (_: Exception) {}
        }
    }

    private fun drawElement(
        g2d: Graphics2D,
        element: MarkupElement,
        factor: Float,
        strokeWidth: Float,
    ) {
        when (element) {
            is MarkupElement.StraightLine -> drawStraightLine(g2d, element, factor)
            is MarkupElement.FreeHand -> drawFreeHand(g2d, element)
            is MarkupElement.NumberedArrow -> drawNumberedArrow(g2d, element, factor, strokeWidth)
        }
    }

    private fun drawStraightLine(
        g2d: Graphics2D,
        element: MarkupElement.StraightLine,
        factor: Float,
    ) {
        // The summary supplies only the label text; the geometry is built separately in
        // drawDimension from the same points and factor.
        val summary = buildMeasurementSummary(element.start, element.end, factor)
        drawDimension(g2d, element.start, element.end, summary, factor, element.color)
    }

    private fun drawDimension(
        g2d: Graphics2D,
        start: Offset,
        end: Offset,
        summary: MeasurementSummary,
        factor: Float,
        color: Color,
    ) {
        // The stroke is saved so the thinner extension-line stroke and the dimension stroke set
        // here do not leak into later elements.
        val previousStroke = g2d.stroke
        // When no geometry can be built, nothing is drawn and the graphics state is still
        // unchanged.
        val geometry = buildDimensionGeometry(start, end, factor) ?: return

        g2d.color = color
        // Both strokes here are floored at 1 pixel, so a small factor never makes the lines
        // vanish, unlike the base stroke set in render.
        g2d.stroke = BasicStroke(
            maxOf(1f, 1.5f * factor),
            BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND,
        )
        g2d.drawLine(
            geometry.startExtensionStart.x.toInt(),
            geometry.startExtensionStart.y.toInt(),
            geometry.startExtensionEnd.x.toInt(),
            geometry.startExtensionEnd.y.toInt(),
        )
        g2d.drawLine(
            geometry.endExtensionStart.x.toInt(),
            geometry.endExtensionStart.y.toInt(),
            geometry.endExtensionEnd.x.toInt(),
            geometry.endExtensionEnd.y.toInt(),
        )

        g2d.stroke = BasicStroke(
            maxOf(1f, 2f * factor),
            BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND,
        )
        g2d.drawLine(
            geometry.dimensionStart.x.toInt(),
            geometry.dimensionStart.y.toInt(),
            geometry.dimensionEnd.x.toInt(),
            geometry.dimensionEnd.y.toInt(),
        )

        // Arrowheads are filled triangles at both ends of the dimension line, with wing points
        // taken from the geometry.
        fillArrowHead(
            g2d = g2d,
            tip = geometry.dimensionStart,
            wingA = geometry.startArrowWingA,
            wingB = geometry.startArrowWingB,
        )
        fillArrowHead(
            g2d = g2d,
            tip = geometry.dimensionEnd,
            wingA = geometry.endArrowWingA,
            wingB = geometry.endArrowWingB,
        )

        drawLabel(
            g2d = g2d,
            text = summary.totalLabel,
            centerX = geometry.labelCenter.x.toInt(),
            centerY = geometry.labelCenter.y.toInt(),
            color = color,
        )
        g2d.stroke = previousStroke
    }

    private fun fillArrowHead(
        g2d: Graphics2D,
        tip: Offset,
        wingA: Offset,
        wingB: Offset,
    ) {
        val xPoints = intArrayOf(tip.x.toInt(), wingA.x.toInt(), wingB.x.toInt())
        val yPoints = intArrayOf(tip.y.toInt(), wingA.y.toInt(), wingB.y.toInt())
        g2d.fill(Polygon(xPoints, yPoints, 3))
    }

    private fun drawLabel(
        g2d: Graphics2D,
        text: String,
        centerX: Int,
        centerY: Int,
        color: Color,
    ) {
        val previousColor = g2d.color
        val metrics = g2d.fontMetrics
        // Integer division centres the text horizontally; the baseline is shifted by half of
        // ascent minus descent so the glyphs sit around centerY.
        val x = centerX - metrics.stringWidth(text) / 2
        val y = centerY + (metrics.ascent - metrics.descent) / 2
        // A light colour gets a black outline and a dark one a white outline. For red the value is
        // 0.2126, so the outline is white; for yellow it is 0.9278, so the outline is black.
        val outlineColor = if (color.luminance() > 0.45) Color.BLACK else Color.WHITE

        g2d.color = outlineColor
        // The text is stamped at all eight one-pixel offsets in the outline colour, then drawn
        // once on top, which gives a halo that stays readable on any background.
        for (dx in -1..1) {
            for (dy in -1..1) {
                if (dx != 0 || dy != 0) {
                    g2d.drawString(text, x + dx, y + dy)
                }
            }
        }

        g2d.color = color
        g2d.drawString(text, x, y)
        g2d.color = previousColor
    }

    // Relative luminance in 0..1, used to pick a contrasting outline colour
    private fun Color.luminance(): Double =
        (0.2126 * red + 0.7152 * green + 0.0722 * blue) / 255.0

    private fun drawFreeHand(g2d: Graphics2D, element: MarkupElement.FreeHand) {
        g2d.color = element.color
        // Zero or one point draws nothing; n points give n-1 segments using whatever stroke is
        // current.
        if (element.points.size > 1) {
            for (i in 0 until element.points.size - 1) {
                val p1 = element.points[i]
                val p2 = element.points[i + 1]
                g2d.drawLine(p1.x.toInt(), p1.y.toInt(), p2.x.toInt(), p2.y.toInt())
            }
        }
    }

    private fun drawNumberedArrow(
        g2d: Graphics2D,
        element: MarkupElement.NumberedArrow,
        factor: Float,
        strokeWidth: Float,
    ) {
        val p = element.position
        val end = element.end
        // A radius of 12 * factor gives a 24 px circle at factor 1, drawn over the start of the
        // shaft.
        val radius = 12f * factor
        val strokeWidthArrow = 2f * factor

        g2d.color = element.color
        g2d.stroke = BasicStroke(strokeWidthArrow, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g2d.drawLine(p.x.toInt(), p.y.toInt(), end.x.toInt(), end.y.toInt())
        // The angle runs from the circle toward the tip. Each wing goes back from the tip at ±30°:
        // a rightward arrow at factor 1 ends 8.66 px left and 5 px up or down of the tip, before
        // truncation to Int.
        val angle = atan2((end.y - p.y).toDouble(), (end.x - p.x).toDouble())
        val arrowHeadLength = 10f * factor
        val arrowHeadAngle = Math.toRadians(30.0)
        g2d.drawLine(
            end.x.toInt(),
            end.y.toInt(),
            (end.x - arrowHeadLength * cos(angle - arrowHeadAngle)).toInt(),
            (end.y - arrowHeadLength * sin(angle - arrowHeadAngle)).toInt(),
        )
        g2d.drawLine(
            end.x.toInt(),
            end.y.toInt(),
            (end.x - arrowHeadLength * cos(angle + arrowHeadAngle)).toInt(),
            (end.y - arrowHeadLength * sin(angle + arrowHeadAngle)).toInt(),
        )

        // The white fill is drawn after the shaft, so it hides the shaft inside the circle before
        // the outline and number are drawn.
        g2d.color = Color.WHITE
        g2d.fillOval((p.x - radius).toInt(), (p.y - radius).toInt(), (radius * 2).toInt(), (radius * 2).toInt())
        g2d.color = element.color
        g2d.drawOval((p.x - radius).toInt(), (p.y - radius).toInt(), (radius * 2).toInt(), (radius * 2).toInt())
        val text = element.number.toString()
        g2d.font = Font("Arial", Font.BOLD, (14 * factor).toInt())
        val metrics = g2d.fontMetrics
        // stringWidth / 2 is integer division before the Float subtraction, so odd widths centre
        // half a pixel off.
        val x = p.x - metrics.stringWidth(text) / 2
        val y = p.y + metrics.ascent / 2 - 2
        g2d.drawString(text, x.toInt(), y.toInt())
        // Font and stroke are put back to render's defaults because this drawer is the only one
        // that changes the font.
        g2d.font = Font("Arial", Font.BOLD, (12 * factor).toInt())
        g2d.stroke = BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    }

    /**
     * A FreeHand with no points counts as valid because all() is true on an empty list, and it
     * then draws nothing.
     */
    private fun isElementValid(element: MarkupElement): Boolean {
        // Простая проверка: если координаты не Unspecified — считаем валидным
        return when (element) {
            is MarkupElement.StraightLine -> element.start.isSpecified && element.end.isSpecified
            is MarkupElement.FreeHand -> element.points.all { it.isSpecified }
            is MarkupElement.NumberedArrow -> element.position.isSpecified && element.end.isSpecified
        }
    }
}
