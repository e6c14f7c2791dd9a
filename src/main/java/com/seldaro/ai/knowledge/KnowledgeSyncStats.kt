/*
 * Counts of records pushed, pulled and in conflict for one sync.
 */
package com.seldaro.ai.knowledge

data class KnowledgeSyncStats(
    val pushed: Int = 0,
    val pulled: Int = 0,
    val conflicts: Int = 0,
)
