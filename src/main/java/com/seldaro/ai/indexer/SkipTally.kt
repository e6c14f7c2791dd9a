package com.seldaro.ai.indexer

/**
 * Running per-[SkipReason] counter for one indexing run. `record` adds a skip;
 * `describe` renders a one-line summary of the skips.
 */
internal class SkipTally {
    private val counts = mutableMapOf<SkipReason, Int>()

    /** Total files skipped across every reason. */
    var total: Int = 0
        private set

    /** Increment the counter for [reason]. */
    fun record(reason: SkipReason) {
        // total is kept equal to the sum of all counts, so both must change together here.
        counts[reason] = (counts[reason] ?: 0) + 1
        total++
    }

    /** A copy of the per-reason counts, for the result DTO. */
    fun snapshot(): Map<SkipReason, Int> = counts.toMap()

    /** `"total file(s): <label> <n>, ..."` – sorted most-frequent first. */
    fun describe(): String {
        // Ties keep first-recorded order, since the sort is stable over an insertion-ordered map;
        // with no skips this yields "0 file(s): ".
        val breakdown = counts.entries
            .sortedByDescending { it.value }
            .joinToString(", ") { "${it.key.label} ${it.value}" }
        return "$total file(s): $breakdown"
    }
}
