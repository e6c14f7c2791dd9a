/*
 * Turns nullable byte counts, epoch-millisecond timestamps and hashes into short display strings,
 * showing an em dash for null or out-of-range input.
 */
package com.seldaro.ai.ui.screens.training

import kotlin.time.Instant

/**
 * Small formatting helpers for sizes, timestamps and hashes.
 */
internal object TrainingFormat {
    fun bytes(value: Long?): String {
        if (value == null || value < 0) return "—"
        val v = value.toDouble()
        return when {
            v >= 1024.0 * 1024 * 1024 -> "${tenths(v / (1024.0 * 1024 * 1024))} GB"
            v >= 1024.0 * 1024 -> "${tenths(v / (1024.0 * 1024))} MB"
            v >= 1024.0 -> "${tenths(v / 1024.0)} KB"
            else -> "$value B"
        }
    }

    /** One decimal place, truncated, without ever reaching for `%.1f`. */
    private fun tenths(v: Double): String {
        // Truncates rather than rounds: 1.99 scales to 19 and prints as 1.9.
        val scaled = (v * 10.0).toLong()
        return "${scaled / 10}.${scaled % 10}"
    }

    fun time(epochMillis: Long?): String {
        if (epochMillis == null || epochMillis <= 0) return "—"
        // Whether or not the ISO text has fractional seconds, the cleanup ends by dropping the
        // trailing ":ss", leaving UTC minutes.
        return Instant.fromEpochMilliseconds(epochMillis)
            .toString()
            .substringBefore('.')
            .replace('T', ' ')
            .removeSuffix("Z")
            .dropLast(3)
    }

    fun shortHash(hash: String?): String = hash?.take(12) ?: "—"
}
