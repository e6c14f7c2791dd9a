package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolCallData

/** Result of one tool execution. */
internal data class ToolExecution(
    val index: Int,
    val call: ToolCallData,
    val result: String,
    val verifySummary: String?,
)
