/*
 * Serializable wrapper for a single node id, which defaults to empty when absent.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class PollJobsRequest(
    val nodeId: String = ""
)
