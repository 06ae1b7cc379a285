/*
 * Formats microsecond times and byte counts for display, using the root locale.
 */
package dev.talratia.app.video

import java.util.Locale

/**
 * Negative times show as zero and minutes never wrap, so 61,234,567 µs gives 01:01.234.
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

/** 5,767,168 bytes format as "5.5 MiB". */
fun Long.videoMiB(): String = String.format(Locale.ROOT, "%.1f MiB", this / (1024.0 * 1024.0))
