/*
 * Serializable named prompt argument with a description; optional unless required is set true.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class PromptArgument(val name: String, val description: String, val required: Boolean = false)
