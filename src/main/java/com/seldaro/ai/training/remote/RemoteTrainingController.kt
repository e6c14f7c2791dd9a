package com.seldaro.ai.training.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Parses [text], returning null instead of throwing when it is not valid JSON. */
private fun Json.parseToJsonElementOrNull(text: String): JsonElement? =
    runCatching { parseToJsonElement(text) }.getOrNull()
