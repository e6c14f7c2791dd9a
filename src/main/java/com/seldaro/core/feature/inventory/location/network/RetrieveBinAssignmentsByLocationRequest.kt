package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

/**
 * Request to List Bin Assignments by Location
 */
@Serializable
data class RetrieveBinAssignmentsByLocationRequest(
    val locationId: String = ""
)
