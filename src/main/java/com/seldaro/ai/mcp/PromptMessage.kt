/*
 * Serializable chat message pairing a role string with its content.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class PromptMessage(val role: String, val content: PromptContent)
