package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonObject

/**
 * Function call with its name and JSON arguments.
 */
data class FunctionCallData(
    val name: String,
    val arguments: JsonObject = JsonObject(emptyMap()),
)
