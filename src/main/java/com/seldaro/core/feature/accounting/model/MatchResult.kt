/*
 * Holds a match outcome: paired items, unmatched statement and book items, and a score, all
 * defaulting to empty or zero.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

/**
 * The totals are stored fields and are not computed from the list sizes.
 */
@Serializable
data class MatchResult(
    val matchedPairs: List<ReconciledItem> = emptyList(),
    val unmatchedStatement: List<UnmatchedItem> = emptyList(),
    val unmatchedBook: List<UnmatchedItem> = emptyList(),
    val matchScore: Double = 0.0,
    val totalMatches: Int = 0,
    val totalUnmatched: Int = 0
)
