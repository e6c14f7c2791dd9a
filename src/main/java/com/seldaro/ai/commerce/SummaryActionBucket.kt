/*
 * Serializable tally of one action's count and minor-unit amount; fields default when absent.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
data class SummaryActionBucket(
    val action: String = "",
    val count: Long = 0,
    val amountMinor: Long = 0,
)
