package com.seldaro.ai.indexer

data class IndexProgress(
    val totalFiles: Int,
    val processedFiles: Int,
    val currentFile: String,
    val newFiles: Int,
    val updatedFiles: Int,
    val removedFiles: Int,
    val unchangedFiles: Int,
    val failedFiles: Int = 0,
    val skippedFiles: Int = 0,
    /** Breakdown of [skippedFiles] by the reason each file was skipped. */
    val skipsByReason: Map<SkipReason, Int> = emptyMap()
) {
    /**
     * Zero totalFiles yields 0.0 rather than dividing by zero; e.g. 3 of 12 processed gives 0.25.
     */
    val fraction: Double get() = if (totalFiles > 0) processedFiles.toDouble() / totalFiles else 0.0

    /** Human-readable summary (new/updated/removed/unchanged), plus skipped and failed counts when present. */
    val summary: String
        get() {
            var s = "$newFiles new, $updatedFiles updated, $removedFiles removed, $unchangedFiles unchanged"
            s += skippedSuffix
            if (failedFiles > 0) s += ", $failedFiles failed"
            return s
        }

    internal val skippedSuffix: String
        get() {
            // An empty suffix leaves the summary unchanged when nothing was skipped.
            if (skippedFiles <= 0) return ""

            // Sort by count descending so the most common reason leads; when the map holds a
            // single reason, only its label is shown.
            val breakdown = skipsByReason.entries
                .filter { it.value > 0 }
                .sortedByDescending { it.value }
                .joinToString(", ") { (reason, count) ->
                    if (skipsByReason.size == 1) reason.label else "${reason.label} $count"
                }

            // An empty map or all-zero counts still reports the bare total, e.g. ", 4 skipped".
            return if (breakdown.isEmpty()) ", $skippedFiles skipped" else ", $skippedFiles skipped ($breakdown)"
        }
}
