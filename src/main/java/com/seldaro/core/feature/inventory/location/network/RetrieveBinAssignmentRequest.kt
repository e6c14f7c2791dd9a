/*
 * Serializable request body carrying the id whose bin assignment is retrieved.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBinAssignmentRequest(
    val id: String = "",
)
