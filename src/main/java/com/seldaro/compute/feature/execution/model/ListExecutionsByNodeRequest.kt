/*
 * Serializable request by node id; absent fields decode to an empty id and limit 50.
 */
package com.seldaro.compute.feature.execution.model

import kotlinx.serialization.Serializable

@Serializable
data class ListExecutionsByNodeRequest(val nodeId: String = "", val limit: Int = 50)
