package com.seldaro.ai.ui.components

/** A chat message as the tool-result bubble shows it: the tool's name, output, status ("failed" or other) and duration. */
data class UiMessage(
    val content: String,
    val toolName: String? = null,
    val toolOutput: String? = null,
    val toolStatus: String? = null,
    val toolDurationMs: Long? = null,
)
