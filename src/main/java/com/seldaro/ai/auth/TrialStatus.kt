package com.seldaro.ai.auth

import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * The user's current free-trial state.
 */
data class TrialStatus(
    val started: Boolean,
    val isActive: Boolean,
    val daysLeft: Int,
    val endsAtIso: String?,
) {
    /**
     * True once the trial was started but has now ended.
     */
    val hasEnded: Boolean get() = started && !isActive

    companion object {
        /**
         * Because started is false, hasEnded is false here, so this reads as never started rather
         * than expired.
         */
        val UNKNOWN: TrialStatus = TrialStatus(
            started = false,
            isActive = false,
            daysLeft = 0,
            endsAtIso = null,
        )

        /** Default trial length in days. */
        const val TRIAL_DURATION_DAYS: Int = 30
    }
}

/** Seconds in one day, for counting whole days out of an [Instant] span. */
private const val SECONDS_PER_DAY = 86_400L

/**
 * Evaluates a user's trial from [createdAtIso], an ISO-8601 instant. Pure: [now] is passed in
 * explicitly.
 *
 * An absent or unparseable [createdAtIso] yields [TrialStatus.UNKNOWN]; otherwise the trial runs
 * [trialDays] days from that instant.
 */
fun computeTrialStatus(
    createdAtIso: String?,
    now: Instant,
    trialDays: Int = 30,
): TrialStatus {
    // A blank string is treated the same as a missing one, so the status is UNKNOWN rather than a
    // parse failure.
    if (createdAtIso.isNullOrBlank()) return TrialStatus.UNKNOWN
    // A malformed timestamp also yields UNKNOWN instead of throwing.
    val createdAt = runCatching { Instant.parse(createdAtIso) }.getOrNull() ?: return TrialStatus.UNKNOWN
    val trialEnd = createdAt + trialDays.toDuration(DurationUnit.DAYS)
    val remaining = trialEnd - now
    // Zero remaining counts as expired. For example, 90,000 s left rounds up to 2 days, and 1 s
    // left shows as 1 day.
    val active = remaining.isPositive()
    // Round the remainder up to whole days; an expired trial shows zero.
    val remainingDays = if (active) ((remaining.inWholeSeconds + SECONDS_PER_DAY - 1) / SECONDS_PER_DAY).toInt() else 0
    return TrialStatus(
        started = true,
        isActive = active,
        daysLeft = remainingDays,
        endsAtIso = trialEnd.toString(),
    )
}
