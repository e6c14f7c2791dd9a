package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonElement

/**
 * Reads and writes the value at the JSON-pointer [pointer].
 */
class SpecLens<T>(
    val pointer: String,
    val read: (JsonElement) -> T?,
    val write: (T) -> JsonElement,
)
