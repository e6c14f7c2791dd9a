package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.BinAssignment
import kotlinx.serialization.Serializable

/**
 * Response from Retrieve Bin Assignment
 */
@Serializable
data class RetrieveBinAssignmentResponse(
    val status: String = "",
    val message: String = "",
    val payload: BinAssignment? = null
)
