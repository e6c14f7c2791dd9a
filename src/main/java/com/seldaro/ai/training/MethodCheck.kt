/*
 * Serializable verdict on whether a training method may run, and why not.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

@Serializable
data class MethodCheck(
    val allowed: Boolean,
    val reason: String? = null,
    val experimental: Boolean = false,
)
