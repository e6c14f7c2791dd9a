/*
 * Serializable loyalty-program lookup request in which programId and businessId are both optional
 * and default to null.
 */
package com.seldaro.core.feature.loyalty.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveLoyaltyProgramRequest(
    val programId: String? = null,
    val businessId: String? = null,
)
