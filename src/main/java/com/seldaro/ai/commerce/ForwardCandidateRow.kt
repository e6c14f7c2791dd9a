/*
 * Carries one candidate's source id and label, action, amountMinor, ReplayDecision and rationale
 * text.
 */
package com.seldaro.ai.commerce

data class ForwardCandidateRow(
    val sourceId: String,
    val sourceLabel: String,
    val action: String,
    val amountMinor: Long,
    val decision: ReplayDecision,
    val rationale: String,
)
