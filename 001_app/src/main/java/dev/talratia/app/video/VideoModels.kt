package dev.talratia.app.video

import java.util.Locale

/**
 * Negative times clamp to zero; 61,234,567 µs formats as "01:01.234".
 */
fun videoTime(timeUs: Long): String {
    val milliseconds = timeUs.coerceAtLeast(0) / 1_000
    return String.format(
        Locale.ROOT,
        "%02d:%02d.%03d",
        milliseconds / 60_000,
        (milliseconds / 1_000) % 60,
        milliseconds % 1_000,
    )
}
