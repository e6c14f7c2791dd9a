package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

/**
 * Request to List Bin Assignments by Product
 */
@Serializable
data class RetrieveBinAssignmentsByProductRequest(
    val productId: String = ""
)
