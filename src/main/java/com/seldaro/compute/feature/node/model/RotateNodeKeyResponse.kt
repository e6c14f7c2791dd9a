package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

/**
 * Reply to a node key rotation; apiKey carries the newly issued key. Defaults let partial bodies
 * decode.
 */
@Serializable
data class RotateNodeKeyResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeNode? = null,
    val apiKey: String = "",
)
