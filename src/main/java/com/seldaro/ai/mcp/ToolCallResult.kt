package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/** Content returned by a tool call, with an error flag. */
@Serializable
data class ToolCallResult(
    val content: List<ToolContent>,
    val isError: Boolean = false,
)
