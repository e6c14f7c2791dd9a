/*
 * Holds a kotlinx-serializable record whose seven properties are all nullable.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from decoded input stay null.
 */
@Serializable
data class LlamaInfo(
    val available: Boolean? = null,
    val tag: String? = null,
    val variant: String? = null,
    val build: String? = null,
    val device: String? = null,
    val verified: Boolean? = null,
    val reason: String? = null
)
