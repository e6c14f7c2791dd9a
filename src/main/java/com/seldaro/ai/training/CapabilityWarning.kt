package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/** A warning identified by [code], with a [message] and an optional [hint]. */
@Serializable
data class CapabilityWarning(
    val code: String,
    val message: String,
    val hint: String? = null,
)
