package com.seldaro.ai.ai

/**
 * Only function lacks a default; id may be null.
 */
data class ToolCallData(
    val id: String? = null,
    val function: FunctionCallData,
    /**
     * True when the tool-call arguments were malformed. Defaults to false.
     */
    val malformedArguments: Boolean = false,
)
