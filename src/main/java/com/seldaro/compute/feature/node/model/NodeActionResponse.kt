/*
 * Carries a serialized status, message and optional node; defaults let absent keys decode.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class NodeActionResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeNode? = null
)
