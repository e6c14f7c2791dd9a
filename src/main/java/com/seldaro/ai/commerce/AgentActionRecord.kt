/*
 * Holds one serializable record of an agent action, with its amount, decision, optional approver,
 * reversibility flag and result.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input with missing keys by
 * filling in these values instead of failing.
 */
@Serializable
data class AgentActionRecord(
    val id: String = "",
    val action: String = "",
    val targetId: String? = null,
    val amountMinor: Long = 0,
    val decision: String = "",
    val approvedByUserId: String? = null,
    val reversible: Boolean = false,
    val result: String = "",
    val agentId: String? = null,
    val createdAt: String = ""
)
