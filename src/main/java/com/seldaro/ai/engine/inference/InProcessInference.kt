package com.seldaro.ai.engine.inference

import kotlinx.serialization.Serializable

/**
 * In-process inference backend description.
 */
@Serializable
public data class InProcessInference(
    val engine: String? = null,
    val backend: String? = null,
    val note: String? = null,
)
