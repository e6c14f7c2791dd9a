package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.ContextEntry

// Sort by createdAt descending (newest first)
private object NewestFirst : Comparator<ContextEntry> {
    /**
     * Swapped arguments give descending order; a null createdAt would sort last.
     */
    override fun compare(a: ContextEntry, b: ContextEntry): Int =
        compareValues(b.createdAt, a.createdAt)
}
