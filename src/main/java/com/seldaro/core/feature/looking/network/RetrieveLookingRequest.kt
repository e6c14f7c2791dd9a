/*
 * Serializable request body that carries only the business id sent on retrieval.
 */
package com.seldaro.core.feature.looking.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveLookingRequest(
    val businessId: String
)
