package com.seldaro.ai.agent

/**
 * One model round-trip in which the model "called" [leakedTool] as streamed text instead of
 * making a real tool call.
 */
data class ToolIncapableTurn(val model: String, val leakedTool: String)
