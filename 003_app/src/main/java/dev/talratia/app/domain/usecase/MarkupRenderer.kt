package dev.talratia.app.domain.usecase

import dev.talratia.app.ui.main.MarkupElement
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Stateless: each call draws on a fresh copy of the snapshot through its own Graphics2D, so calls
 * do not share drawing state.
 */
object MarkupRenderer {
    /**
     * Отрисовывает разметку поверх изображения.
     *
     * @param factor Масштабирующий коэффициент (1.0f для стандартной плотности, больше для Retina).
     *               Используется для корректировки толщины линий, размеров шрифтов и радиусов.
     *
     * @param snapshot Исходное изображение.
     * @param elements Список элементов разметки.
     * @param color Цвет для всех элементов (по умолчанию - красный).
     * @return Изображение с нанесенной разметкой или ошибка.
     */
    fun render(
        factor: Float,
        snapshot: BufferedImage,
        elements: List<MarkupElement>,
        color: Color = Color.RED
    ): Result<BufferedImage> {
        // Создаем копию изображения для рисования, чтобы не изменять оригинал. BufferedImage
        // rejects TYPE_CUSTOM in its constructor, so such snapshots fall back to ARGB.
        val imageType = snapshot.type.takeIf { it != BufferedImage.TYPE_CUSTOM } ?: BufferedImage.TYPE_INT_ARGB
        val outputImage = BufferedImage(snapshot.width, snapshot.height, imageType)
        // This context must be disposed on every path, which the finally block below handles.
        val g2d = outputImage.createGraphics()

        try {
            // 1. Рисуем исходное изображение
            g2d.drawImage(snapshot, 0, 0, null)

            // 2. Настраиваем качественное сглаживание
            g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            g2d.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            )

            // 3. Настраиваем параметры рисования
            val strokeWidth = 2f * factor // Масштабируем толщину линии
            g2d.color = color
            g2d.stroke = BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)

            // Настраиваем параметры шрифта
            g2d.font = Font("Arial", Font.BOLD, (12 * factor).toInt()) // Масштабируем шрифт

            // 4. Рисуем каждый элемент разметки
            elements.forEach { element ->
                drawElement(g2d, element, factor, strokeWidth, color)
            }

            return Result.success(outputImage)

        } catch (e: Exception) {
            // Any drawing error is returned as a failure instead of thrown, and no partially drawn
            // image reaches the caller.
            e.printStackTrace()
            return Result.failure(e)
        } finally {
            // Освобождаем ресурсы графики
            try {
                // A failure here is swallowed so it cannot replace the result already chosen by
                // return.
                g2d.dispose()
            } catch (_: Exception) {
                // Игнорируем
            }
        }
    }

    private fun drawElement(
        g2d: Graphics2D,
        element: MarkupElement,
        factor: Float,
        strokeWidth: Float,
        defaultColor: Color
    ) {
        when (element) {
            is MarkupElement.StraightLine -> {
                drawStraightLine(g2d, element, factor, defaultColor)
            }

            is MarkupElement.FreeHand -> {
                drawFreeHand(g2d, element)
            }

            is MarkupElement.NumberedArrow -> {
                drawNumberedArrow(g2d, element, factor, strokeWidth, defaultColor)
            }
        }
    }

    private fun drawStraightLine(
        g2d: Graphics2D,
        element: MarkupElement.StraightLine,
        factor: Float,
        defaultColor: Color
    ) {
        // Set again because a preceding numbered arrow leaves its own element colour on the
        // context.
        g2d.color = defaultColor

        g2d.drawLine(
            element.start.x.toInt(),
            element.start.y.toInt(),
            element.end.x.toInt(),
            element.end.y.toInt()
        )

        // Выводим длину линии в dp (независимых от плотности пикселях) или в px (физических)
        val lengthOnImagePx = (element.end - element.start).getDistance()
        // Переводим физические пиксели обратно в dp (дп = физически / factor)
        val lengthInDp = if (factor > 0f) lengthOnImagePx / factor else 0f

        // Единицы: px при factor ≈ 1, иначе dp
        val unit = if (abs(factor - 1f) < 0.00001f) "px" else "dp"
        // Example: a 150 px line gives "75.0 dp" at factor 2 and "150.0 px" at factor 1.
        // Formatting uses the default locale, so the decimal separator may be a comma.
        val lengthText = String.format("%.1f ${unit}", lengthInDp)

        val textX = (element.start.x + element.end.x) / 2
        val textY = (element.start.y + element.end.y) / 2

        // The 5 px offset is not scaled by factor. Example: a line from (0,0) to (100,40) puts the
        // label baseline at (55,15).
        g2d.drawString(lengthText, textX.toInt() + 5, textY.toInt() - 5)
    }

    /**
     * Draws with whatever colour and stroke the context currently holds, including a colour left
     * by a previous arrow.
     */
    private fun drawFreeHand(g2d: Graphics2D, element: MarkupElement.FreeHand) {
        val points = element.points
        // Fewer than two points draws nothing.
        if (points.size > 1) {
            for (i in 0 until points.size - 1) {
                val start = points[i]
                val end = points[i + 1]

                g2d.drawLine(
                    start.x.toInt(),
                    start.y.toInt(),
                    end.x.toInt(),
                    end.y.toInt()
                )
            }
        }
    }

    private fun drawNumberedArrow(
        g2d: Graphics2D,
        element: MarkupElement.NumberedArrow,
        factor: Float,
        strokeWidth: Float,
        defaultColor: Color
    ) {
        val position = element.position
        val end = element.end

        // Масштабируем размеры
        val radius = 12f * factor // Размер кружка в физических пикселях
        val scaledStrokeWidth = 2f * factor

        // 1. Рисуем стрелку (линию с наконечником)
        g2d.color = defaultColor
        g2d.stroke =
            BasicStroke(scaledStrokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // Основная линия
        g2d.drawLine(
            position.x.toInt(),
            position.y.toInt(),
            end.x.toInt(),
            end.y.toInt()
        )

        // 2. Рисуем наконечник стрелки (две короткие линии)
        val angle = atan2(
            (end.y - position.y).toDouble(),
            (end.x - position.x).toDouble()
        )
        // Example: an arrow pointing right at factor 1 has barb ends at about (end.x-8.66,
        // end.y+5) and (end.x-8.66, end.y-5) before truncation.
        val arrowHeadLength = 10f * factor // Длина наконечника в физических пикселях
        val arrowHeadAngle = Math.toRadians(30.0)

        g2d.drawLine(
            end.x.toInt(),
            end.y.toInt(),
            (end.x - arrowHeadLength * cos(angle - arrowHeadAngle)).toInt(),
            (end.y - arrowHeadLength * sin(angle - arrowHeadAngle)).toInt()
        )
        g2d.drawLine(
            end.x.toInt(),
            end.y.toInt(),
            (end.x - arrowHeadLength * cos(angle + arrowHeadAngle)).toInt(),
            (end.y - arrowHeadLength * sin(angle + arrowHeadAngle)).toInt()
        )

        // 3. Рисуем кружок с номером
        // Фон кружка (белый)
        g2d.color = Color.WHITE
        // Filled after the line is drawn, so the circle covers the line's start.
        g2d.fillOval(
            (position.x - radius).toInt(),
            (position.y - radius).toInt(),
            (radius * 2).toInt(),
            (radius * 2).toInt()
        )

        // Обводка кружка (цветная)
        g2d.color = element.color
        g2d.drawOval(
            (position.x - radius).toInt(),
            (position.y - radius).toInt(),
            (radius * 2).toInt(),
            (radius * 2).toInt()
        )

        // Текст номера (цветной)
        val number = element.number.toString()
        // Truncated size: factor 1.5 gives 21.
        g2d.font = Font("Arial", Font.BOLD, (14 * factor).toInt()) // Масштабируем шрифт

        val fontMetrics = g2d.fontMetrics
        val textWidth = fontMetrics.stringWidth(number)
        val textHeight = fontMetrics.ascent

        // textWidth / 2 is integer division, so a 15 px wide number shifts left by 7.
        val textX = position.x - textWidth / 2
        // The baseline is dropped by half the ascent to centre digits vertically. The 2 px nudge
        // is not scaled.
        val textY = position.y + textHeight / 2 - 2

        g2d.drawString(number, textX.toInt(), textY.toInt())

        // Возвращаем старый шрифт, чтобы не влиять на другие элементы
        g2d.font = Font("Arial", Font.BOLD, (12 * factor).toInt())
        // Restores the font and stroke set in render. The colour stays element.color.
        g2d.stroke =
            BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) // Возвращаем старый stroke
    }
}
