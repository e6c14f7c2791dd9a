/*
 * Serializable request holding four string filters plus page and limit, defaulting to page 1,
 * limit 50.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class ListComputeNodesRequest(
    val businessId: String = "",
    val status: String = "",
    val fleet: String = "",
    val label: String = "",
    val page: Int = 1,
    val limit: Int = 50
)
