package com.seldaro.ai.commerce

/** Aggregated outcome across all rows. */
public data class PolicyReplayResult(
  val rows: List<PolicyReplayRow>,
  val autoCount: Int,
  val needsApprovalCount: Int,
  val blockedCount: Int,
  val autoMovedMinor: Long,         // ₹ that would have moved on auto paths
  val needsApprovalMinor: Long,     // ₹ pending a human
  val policyDisabled: Boolean,      // master enabled flag → blocks EVERY action
)
