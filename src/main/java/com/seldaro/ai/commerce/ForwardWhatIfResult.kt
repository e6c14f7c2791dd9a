package com.seldaro.ai.commerce

/**
 * Forward what-if result: the per-candidate decisions plus counts and
 * amounts grouped by decision.
 */
data class ForwardWhatIfResult(
    val rows: List<ForwardCandidateRow>,
    val autoCount: Int,
    val needsApprovalCount: Int,
    val blockedCount: Int,
    val autoMovedMinor: Long,
    val needsApprovalMinor: Long,
    val policyDisabled: Boolean,
    /** How many returns were considered. */
    val returnsScanned: Int,
)
