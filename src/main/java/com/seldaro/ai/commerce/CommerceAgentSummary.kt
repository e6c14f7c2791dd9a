/*
 * Holds a serializable snapshot of agent activity over one time window: order and action counts by
 * outcome, amounts, minutes saved, per-action buckets and an optional previous-window comparison.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that leaves any of them
 * out; a missing comparison stays null.
 */
@Serializable
data class CommerceAgentSummary(
    val window: String = "",
    val fromMillis: Long = 0,
    val toMillis: Long = 0,
    val ordersHandled: Long = 0,
    val actionsExecuted: Long = 0,
    val actionsPending: Long = 0,
    val actionsApproved: Long = 0,
    val actionsRejected: Long = 0,
    val actionsBlocked: Long = 0,
    val autoMovedMinor: Long = 0,
    val heldForApprovalMinor: Long = 0,
    val estMinutesSaved: Long = 0,
    val byAction: List<SummaryActionBucket> = emptyList(),
    val prevWindowComparison: PrevWindowComparison? = null
)
