/*
 * Parses a version string once into its numeric core parts and its dot-separated pre-release
 * identifiers, and keeps the trimmed text for toString. All ordering lives in compareTo, and
 * equals is defined through it, so 1.0.0+a equals 1.0.0+b. hashCode combines the same two parsed
 * fields and ignores the text.
 */
package dev.talratia.app.domain.model

/**
 * MAJOR.MINOR.PATCH with an optional pre-release after "-" and build metadata after "+". Parts
 * compare as numbers, so 1.0.10 is newer than 1.0.9; a pre-release is older than its release and
 * build metadata is ignored when comparing.
 */
class SemanticVersion private constructor(
    private val numbers: List<Long>,
    private val preRelease: List<String>,
    private val text: String,
) : Comparable<SemanticVersion> {

    override fun compareTo(other: SemanticVersion): Int {
        // zip pairs major, minor and patch, and the first part that differs decides. For 1.2.10
        // against 1.2.9, patch is reached and 10.compareTo(9) is positive.
        numbers.zip(other.numbers).forEach { (mine, theirs) ->
            if (mine != theirs) return mine.compareTo(theirs)
        }
        // A release (no pre-release identifiers) ranks above any of its pre-releases.
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            // coerceAtMost(1) turns each list size into 0 or 1. For 1.0.0 against 1.0.0-rc.1 this
            // gives 1 - 0 = 1, so the release ranks higher; two releases give 0.
            return other.preRelease.size.coerceAtMost(1) - preRelease.size.coerceAtMost(1)
        }
        preRelease.zip(other.preRelease).forEach { (mine, theirs) ->
            val mineNumber = mine.toLongOrNull()
            val theirsNumber = theirs.toLongOrNull()
            val comparison = when {
                mineNumber != null && theirsNumber != null -> mineNumber.compareTo(theirsNumber)
                // Numeric identifiers rank below alphanumeric ones.
                mineNumber != null -> -1
                theirsNumber != null -> 1
                else -> mine.compareTo(theirs)
            }
            if (comparison != 0) return comparison
        }
        // When all shared identifiers are equal, the longer list ranks higher, so 1.0.0-alpha is
        // less than 1.0.0-alpha.1.
        return preRelease.size.compareTo(other.preRelease.size)
    }

    override fun equals(other: Any?): Boolean = other is SemanticVersion && compareTo(other) == 0

    override fun hashCode(): Int = 31 * numbers.hashCode() + preRelease.hashCode()

    override fun toString(): String = text

    companion object {
        private val PATTERN = Regex(
            """(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)(?:-([0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*))?(?:\+[0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*)?""",
        )

        fun parse(value: String): SemanticVersion {
            val text = value.trim()
            val match = PATTERN.matchEntire(text)
                ?: throw IllegalArgumentException("Invalid version: $value")
            val (major, minor, patch, preRelease) = match.destructured
            return SemanticVersion(
                listOf(major, minor, patch).map {
                    // The regex already limits each part to digits, so this only fails when a part
                    // exceeds the Long range, for example a 20-digit major.
                    it.toLongOrNull() ?: throw IllegalArgumentException("Invalid version: $value")
                },
                if (preRelease.isEmpty()) emptyList() else preRelease.split('.'),
                text,
            )
        }
    }
}
