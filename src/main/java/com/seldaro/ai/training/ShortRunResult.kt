package com.seldaro.ai.training

/**
 * Result of a short run: exit code (null if there is none), captured output,
 * whether it timed out, and how long it took.
 */
data class ShortRunResult(
    val exitCode: Int?,
    val stdout: String,
    val stderrTail: String,
    val timedOut: Boolean,
    val durationMillis: Long,
) {
    /**
     * A timed-out run is never ok, even with exit code 0.
     */
    val ok: Boolean get() = exitCode == 0 && !timedOut
}
