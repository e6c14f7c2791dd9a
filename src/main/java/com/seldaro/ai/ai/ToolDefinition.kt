/*
 * Describes a tool by its name, description and JSON parameters.
 */
package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonObject

data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
