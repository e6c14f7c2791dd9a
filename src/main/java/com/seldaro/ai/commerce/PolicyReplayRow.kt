package com.seldaro.ai.commerce

/** A single replayed decision. */
public data class PolicyReplayRow(
  val action: String,
  val targetId: String?,
  val amountMinor: Long,
  val decision: ReplayDecision,
  val rationale: String,
  val createdAt: String,
)
