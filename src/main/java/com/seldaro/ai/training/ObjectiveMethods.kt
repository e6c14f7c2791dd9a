package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Per-objective method availability. On the wire each adapter is a top-level key with a
 * boolean value, next to an optional `experimental` flag and an optional `reasons` object.
 */
@Serializable(with = ObjectiveMethodsSerializer::class)
data class ObjectiveMethods(
    val adapters: Map<String, Boolean> = emptyMap(),
    val experimental: Boolean = false,
    val reasons: Map<String, String> = emptyMap(),
)
