package com.seldaro.ai.ui.screens.cost

/** Usage window selector (24h / 7d / 30d / all). */
enum class UsageWindow(val label: String, val word: String) {
    DAY("24h", "today"),
    WEEK("7d", "this week"),
    MONTH("30d", "this month"),
    ALL("All", "all time");

    /** Cutoff epoch-millis for this window, or 0 for all time. */
    fun sinceMillis(now: Long): Long = when (this) {
        // Fixed offsets: 86,400,000 ms is 24 hours; WEEK is 7 and MONTH 30 of those.
        DAY -> now - 86_400_000L
        WEEK -> now - 604_800_000L
        MONTH -> now - 2_592_000_000L
        ALL -> 0L
    }
}
