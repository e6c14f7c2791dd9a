package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Carry-forward response
 */
@Serializable
data class CarryForwardResponse(
    val status: String,
    val message: String,
    val event: String,
    val openingBalancesCreated: Int = 0,
    val errors: List<String> = emptyList()
)
