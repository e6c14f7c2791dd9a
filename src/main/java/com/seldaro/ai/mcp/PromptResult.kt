/*
 * Serializable result pairing a prompt description with its list of messages.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class PromptResult(
    val description: String,
    val messages: List<PromptMessage>,
)
