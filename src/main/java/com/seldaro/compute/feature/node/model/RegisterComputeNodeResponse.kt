/*
 * Serializable reply with status, message, an optional ComputeNode and a key; omitted JSON fields
 * decode as empty or null.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterComputeNodeResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeNode? = null,
    val apiKey: String = ""
)
