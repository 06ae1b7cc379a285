/*
 * Fits a saved window's size and position onto the available displays. Displays and window values
 * that are unusable are filtered out or replaced with defaults. The display with the largest
 * overlap becomes the target, and the size is clamped between a minimum and that display's size.
 * The position is then clamped inside the target, or centered on the first valid display when
 * nothing overlaps.
 */
@file:JvmName("DisplayWorkAreaKt")

package dev.talratia.app.domain.model

import kotlin.math.max
import kotlin.math.min

fun WindowConfig.fitToDisplays(displays: List<DisplayWorkArea>): WindowConfig {
    val validDisplays = displays.filter {
        it.x.isFinite() &&
            it.y.isFinite() &&
            it.width.isFinite() &&
            it.height.isFinite() &&
            it.width > 0f &&
            it.height > 0f
    }
    // Non-finite or non-positive sizes fall back to 1280 by 800.
    val validWidth = width.takeIf { it.isFinite() && it > 0f } ?: 1280f
    val validHeight = height.takeIf { it.isFinite() && it > 0f } ?: 800f
    val validX = x?.takeIf(Float::isFinite)
    val validY = y?.takeIf(Float::isFinite)
    // Both coordinates are required. If either is missing, every overlap is 0 and the result
    // carries no position.
    val hasPosition = validX != null && validY != null
    // Area of intersection between the window and each display.
    val overlap = validDisplays.associateWith { display ->
        if (!hasPosition) {
            0.0
        } else {
            val overlapWidth =
                (min(validX!!.toDouble() + validWidth, display.x.toDouble() + display.width) -
                    max(validX.toDouble(), display.x.toDouble())).coerceAtLeast(0.0)
            val overlapHeight =
                (min(validY!!.toDouble() + validHeight, display.y.toDouble() + display.height) -
                    max(validY.toDouble(), display.y.toDouble())).coerceAtLeast(0.0)
            overlapWidth * overlapHeight
        }
    }
    // On a tie, the first display in list order wins. A best overlap of 0 counts as no target.
    val target = overlap.maxByOrNull { it.value }?.takeIf { it.value > 0.0 }?.key
    val area = target ?: validDisplays.firstOrNull()

    // The size has a minimum of 320 by 240, then is capped at the chosen display's size. With no
    // valid display, only the minimum applies. For example, width 4000 on a 1920-wide display
    // becomes 1920.
    val fittedWidth = validWidth.coerceAtLeast(320f).coerceAtMost(area?.width ?: Float.MAX_VALUE)
    val fittedHeight =
        validHeight.coerceAtLeast(240f).coerceAtMost(area?.height ?: Float.MAX_VALUE)
    return if (!hasPosition || area == null) {
        copy(x = null, y = null, width = fittedWidth, height = fittedHeight)
    } else {
        // A window that overlaps no display is centered on the fallback display.
        copy(
            x = if (target == null) {
                // Example: a display at x 0 with width 1920 and a window width of 1280 gives x
                // 320.
                area.x + (area.width - fittedWidth) / 2
            } else {
                // Example: x 1800 with width 400 on a display at 0 that is 1920 wide is clamped to
                // 1520, which keeps the right edge on screen.
                validX!!.coerceIn(area.x, area.x + area.width - fittedWidth)
            },
            y = if (target == null) {
                area.y + (area.height - fittedHeight) / 2
            } else {
                validY!!.coerceIn(area.y, area.y + area.height - fittedHeight)
            },
            width = fittedWidth,
            height = fittedHeight,
        )
    }
}
