/*
 * Wraps one LoyaltyProgram in a kotlinx-serializable body, encoded under a program key.
 */
package com.seldaro.core.feature.loyalty.network

import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import kotlinx.serialization.Serializable

@Serializable
data class CreateLoyaltyProgramRequest(
    val program: LoyaltyProgram,
)
