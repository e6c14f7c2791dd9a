/*
 * Serializable message content; the type defaults to text, so only text must be given.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class PromptContent(val type: String = "text", val text: String)
