/*
 * Decodes a loyalty-program reply into status text, message text and an optional program.
 */
package com.seldaro.core.feature.loyalty.network

import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty strings and a null payload.
 */
@Serializable
data class LoyaltyProgramResponse(
    val status: String = "",
    val message: String = "",
    val payload: LoyaltyProgram? = null
)
