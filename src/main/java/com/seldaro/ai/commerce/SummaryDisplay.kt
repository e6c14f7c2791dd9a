/*
 * Holds presentation-ready summary counts, minor-unit amounts and preformatted labels; only
 * trendLabel may be null.
 */
package com.seldaro.ai.commerce

data class SummaryDisplay(
    val ordersHandled: Long,
    val actionsPending: Long,
    val autoMovedMinor: Long,
    val heldForApprovalMinor: Long,
    val estHoursSavedLabel: String,
    val isEmpty: Boolean,
    val heroSentence: String,
    val trendLabel: String?,
    val trendIsUp: Boolean,
)
