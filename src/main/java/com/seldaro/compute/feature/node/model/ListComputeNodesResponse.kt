/*
 * Holds one page of compute nodes along with status, message and paging counters.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an absent key still decodes.
 */
@Serializable
data class ListComputeNodesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeNode> = emptyList(),
    val page: Int = 1,
    val limit: Int = 50,
    val total: Long = 0L,
    val hasMore: Boolean = false,
)
