package com.seldaro.communication.realtime

import kotlin.time.Instant

/**
 * Lexicographic timestamps cannot order ISO-8601 values whose fractional-seconds
 * precision or offset spelling differ (a `+00:00` vs a `Z`, a 2-digit vs 7-digit
 * fraction). Comparisons here parse both values to their instant instead.
 */
object ChatTime {

    /** Parsed instant, or `null` when the text is not a well-formed ISO-8601. */
    fun instantOrNull(value: String): Instant? {
        if (value.isBlank()) return null
        return try {
            // Trimming stops surrounding whitespace from turning a valid value into null.
            Instant.parse(value.trim())
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Instant comparison with unparseable values sorting before parseable ones.
     *  Equal instants fall back to comparing the raw strings. */
    fun compare(a: String, b: String): Int {
        // Unparseable values are treated as DISTANT_PAST, i.e. the oldest.
        val ia = instantOrNull(a) ?: Instant.DISTANT_PAST
        // Two unparseable values tie as instants and are then ordered only by their raw text.
        val ib = instantOrNull(b) ?: Instant.DISTANT_PAST
        val result = ia.compareTo(ib)
        if (result != 0) return result
        // The text tie-break puts the same instant spelled with Z and with +00:00 in a fixed
        // order, so the comparator returns 0 only for identical strings.
        return a.compareTo(b)
    }

    /** Whether [candidate] is strictly later than [than], per [compare]. */
    fun isLater(candidate: String, than: String): Boolean =
        compare(candidate, than) > 0

    /** Returns whichever of [a] / [b] is later, preferring [a] on a tie. */
    fun later(a: String, b: String): String = if (isLater(b, a)) b else a

    /**
     * Newest-first comparator over a displayable element, using [timestamp] to
     * extract each element's ISO-8601 timestamp for instant-ordering.
     */
    fun <T> newestFirst(timestamp: (T) -> String): Comparator<T> =
        Comparator { lhs, rhs -> compare(timestamp(rhs), timestamp(lhs)) }
}
