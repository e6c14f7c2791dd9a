/*
 * Serializable usage totals for one key; missing fields decode to their empty or zero defaults.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

@Serializable
data class OrgUsageRow(
    val key: String = "",
    val requests: Long = 0L,
    val inputTokens: Long = 0L,
    val outputTokens: Long = 0L,
    val costMicros: Long = 0L,
)
