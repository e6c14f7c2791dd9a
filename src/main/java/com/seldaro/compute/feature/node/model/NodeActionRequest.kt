/*
 * Carries a single node id in serializable form, with a default when absent.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class NodeActionRequest(
    val nodeId: String = "",
)
