package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolCallData

/** Approval-gated partition result for one tool call. */
internal data class ApprovalOutcome(
    val index: Int,
    val call: ToolCallData,
    val approved: Boolean,
    val skipReason: String? = null,
)
