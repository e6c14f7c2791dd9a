/*
 * Serializable request body naming the business, customer and program to redeem points against,
 * with optional reference and description fields that default to empty strings.
 */
package com.seldaro.core.feature.loyalty.network

import kotlinx.serialization.Serializable

@Serializable
data class RedeemPointsRequest(
    val businessId: String,
    val customerId: String,
    val programId: String,
    val points: Int,
    val referenceType: String = "",
    val referenceId: String = "",
    val description: String = "",
)
