package com.seldaro.ai.agent

/**
 * The Class A intended-architecture verdict: which side a divergence is routed to and why.
 */
data class ClassAVerdict(
    val divergence: String,
    val intendedWinner: ClassASide,
    val reason: String,
    /** Whether the divergence should be collapsed now. */
    val collapseNow: Boolean = false,
)
