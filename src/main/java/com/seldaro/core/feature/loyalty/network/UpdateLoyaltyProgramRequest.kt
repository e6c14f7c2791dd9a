/*
 * Pairs a program id with a full LoyaltyProgram in one kotlinx-serializable request object.
 */
package com.seldaro.core.feature.loyalty.network

import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import kotlinx.serialization.Serializable

@Serializable
data class UpdateLoyaltyProgramRequest(
    val programId: String,
    val program: LoyaltyProgram,
)
