/*
 * Serializable request holding a single node ID that defaults to empty.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class RotateNodeKeyRequest(
    val nodeId: String = ""
)
