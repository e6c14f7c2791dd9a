/*
 * Serializable request body carrying owner and business ids, each defaulting to an empty string.
 */
package com.seldaro.core.feature.project.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProjectRequest(
    val ownerId: String = "",
    val businessId: String = "",
)
