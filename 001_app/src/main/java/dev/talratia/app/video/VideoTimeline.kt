package dev.talratia.app.video

/** Frame timestamps of a video, strictly increasing and within its duration. */
class VideoTimeline(
    val durationUs: Long,
    val width: Int,
    val height: Int,
    timestampsUs: LongArray,
) {
    /**
     * Copied so later changes to the caller's array cannot break the checked ordering.
     */
    private val times: LongArray = timestampsUs.copyOf()

    val frameCount: Int get() = times.size

    fun timestamp(index: Int): Long = times[index]

    /** Index of the last frame starting at or before [timeUs], clamped to the valid range. */
    fun indexAt(timeUs: Long): Int {
        val exact = times.binarySearch(timeUs)
        // Insertion point minus one gives the preceding frame: times [0, 33, 66] and 40 give -3,
        // so index 1. Times before the first frame clamp to 0.
        return if (exact >= 0) exact else (-exact - 2).coerceIn(0, times.lastIndex)
    }

    init {
        require(
            durationUs > 0 && durationUs <= 1_800_000_000L && times.isNotEmpty() &&
                times.size <= 120_000,
        )
        require(
            width in 1..8192 &&
                height in 1..8192 &&
                width.toLong() * height <= 16_000_000L,
        )
        require(
            times.first() >= 0L &&
                times.last() < durationUs &&
                times.asList().zipWithNext().all { (left, right) -> left < right },
        )
    }
}
