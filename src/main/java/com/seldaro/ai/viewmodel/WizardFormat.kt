package com.seldaro.ai.viewmodel

/**
 * Renderable labels for facts carried as raw numbers (bytes, parameter counts,
 * seconds, float loss). Losses are formatted in fixed-point.
 */
object WizardFormat {

    fun gib(bytes: Long): String {
        if (bytes <= 0) return "0 MB"
        // Units are binary (1024), though labelled GB/MB.
        val gib = bytes / (1024.0 * 1024.0 * 1024.0)
        return when {
            gib >= 10 -> "${gib.toLong()} GB"
            // Truncates to one decimal, not rounding: 1.99 GiB gives 19, shown as "1.9 GB". From
            // 10 GiB up the fraction is dropped, so 12.7 GiB shows "12 GB".
            gib >= 1 -> "${(gib * 10).toLong().let { "${it / 10}.${it % 10}" }} GB"
            else -> "${bytes / (1024 * 1024)} MB"
        }
    }

    fun params(count: Long): String = when {
        count >= 10_000_000_000 -> "${count / 1_000_000_000}B"
        // 1_250_000_000 / 100_000_000 = 12, shown as "1.2B". Counts below one million print in
        // full.
        count >= 1_000_000_000 -> "${(count / 100_000_000).let { "${it / 10}.${it % 10}" }}B"
        count >= 1_000_000 -> "${count / 1_000_000}M"
        else -> count.toString()
    }

    fun duration(seconds: Long): String {
        if (seconds < 0) return "—"
        // Hours hide seconds, so 3725 gives "1h 2m", while 65 gives "1m 05s".
        val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
        return when {
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m ${s.toString().padStart(2, '0')}s"
            else -> "${s}s"
        }
    }

    /** Four decimal places, computed in integer space so there is no float printf. */
    fun loss(value: Double?): String {
        if (value == null || value.isNaN()) return "—"
        // 1.23456 scales to 12345.6, rounds to 12346 and prints "1.2346". The sign comes from the
        // rounded value, so -0.00001 prints "0.0000".
        val scaled = kotlin.math.round(value * 10_000).toLong()
        val sign = if (scaled < 0) "-" else ""
        val a = kotlin.math.abs(scaled)
        return "$sign${a / 10_000}.${(a % 10_000).toString().padStart(4, '0')}"
    }

    /**
     * Signed percent delta, or null when there is no non-zero baseline to
     * compare against.
     */
    fun deltaPct(now: Double?, base: Double?): String? {
        if (now == null || base == null || base == 0.0) return null
        // now 0.9 against base 1.2 gives -25, shown as "−25%" with a Unicode minus.
        val pct = kotlin.math.round(((now - base) / base) * 100).toLong()
        return if (pct < 0) "−${kotlin.math.abs(pct)}%" else if (pct == 0L) "0%" else "+$pct%"
    }
}
