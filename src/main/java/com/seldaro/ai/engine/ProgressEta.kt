package com.seldaro.ai.engine

import kotlin.math.abs

/**
 * Shared remaining-time estimation for UI progress indicators.
 *
 * 1. **Transfer rate** (model download/remove): ETA from units moved *this
 *    session*, excluding any resume prefix, so the rate reflects only what was
 *    actually transferred in the elapsed window.
 * 2. **Fraction progress**: ETA from a completion fraction and the time spent
 *    so far, for work with no byte rate to divide by.
 *
 * Plus [clampMonotonic] (an ETA label must never rise) and the rendering of it
 * all ([format]).
 */
object ProgressEta {

    /** Sentinel marking "no honest estimate yet" across every indicator. */
    const val UNKNOWN: Long = -1L

    /**
     * Estimates the remaining wall clock from units transferred during *this*
     * session (excluding any resume prefix) and the units still to go.
     * [UNKNOWN] until both sides have produced a real rate.
     */
    fun transferEtaMillis(unitsThisSession: Long, unitsRemaining: Long, elapsedMs: Long): Long {
        // Nothing left counts as done, even before any rate exists.
        if (unitsRemaining <= 0) return 0L
        if (unitsThisSession <= 0 || elapsedMs <= 0) return UNKNOWN
        // The rate is in units per millisecond. For example, 50 MB in 10 s with 200 MB remaining
        // gives 40,000 ms.
        val rate = unitsThisSession.toDouble() / elapsedMs
        if (rate <= 0.0) return UNKNOWN
        val remainingMs = unitsRemaining / rate
        if (!remainingMs.isFinite()) return UNKNOWN
        return remainingMs.toLong().coerceAtLeast(0L)
    }

    /**
     * Download form: ETA from one snapshot. `resumeFromBytes` is the session's
     * starting offset (bytes on disk before this pass); [UNKNOWN] when the total
     * is not yet known.
     */
    fun downloadEtaMillis(
        resumeFromBytes: Long,
        downloadedBytes: Long,
        totalBytes: Long,
        elapsedMs: Long,
    ): Long {
        // Subtracting the resume offset keeps earlier bytes out of the rate. A resume from 1 GB
        // that pulls 100 MB in 10 s is rated on 100 MB, not 1.1 GB.
        if (totalBytes <= 0) return UNKNOWN
        return transferEtaMillis(
            unitsThisSession = downloadedBytes - resumeFromBytes,
            unitsRemaining = totalBytes - downloadedBytes,
            elapsedMs = elapsedMs,
        )
    }

    /**
     * Fraction-progress form.
     *
     * [fractionEtaSeconds] assumes the fraction will reach 1.0 at the observed
     * pace; [UNKNOWN] when there is no signal yet.
     */
    fun fractionEtaSeconds(fraction: Float, elapsedMs: Long): Long {
        // NaN fails every comparison, so without this check it would slip past the `<= 0f` test.
        if (fraction.isNaN() || fraction <= 0f || elapsedMs <= 0) return UNKNOWN
        // A fraction above 1 is treated as complete and yields 0 remaining.
        val clamped = fraction.coerceAtMost(1f)
        // For example, a fraction of 0.25 after 30 s projects a 120 s total, which leaves 90 s.
        val estimatedTotalMs = elapsedMs.toDouble() / clamped
        if (!estimatedTotalMs.isFinite()) return UNKNOWN
        val remainingMs = estimatedTotalMs - elapsedMs
        return (remainingMs / 1000.0).toLong().coerceAtLeast(0L)
    }

    /** Keeps the previous label when the newer estimate is absent, else the smaller of the two. */
    fun clampMonotonic(previousSec: Long, candidateSec: Long): Long = when {
        // A negative candidate is UNKNOWN. Keeping the previous label stops the display from
        // falling back to "estimating…".
        candidateSec < 0L -> previousSec
        previousSec < 0L -> candidateSec
        else -> minOf(previousSec, candidateSec)
    }

    /**
     * The ETA string: `"estimating…"` when unknown,
     * `"Ns remaining"` under a minute, `"Mm Ss remaining"` under an hour, else
     * `"Hh Mm remaining"`.
     */
    fun format(secs: Long): String = when {
        secs < 0L -> "estimating…"
        secs < 60L -> "${secs}s remaining"
        // Past an hour, seconds are dropped. For example, 3725 gives "1h 2m remaining".
        secs < 3600L -> "${secs / 60}m ${secs % 60}s remaining"
        else -> "${secs / 3600}h ${(secs % 3600) / 60}m remaining"
    }
}
