package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.BinAssignment
import kotlinx.serialization.Serializable

/**
 * Bin assignments listed by product or by location. Absent keys decode to their defaults.
 */
@Serializable
data class RetrieveBinAssignmentsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BinAssignment> = emptyList(),
)
