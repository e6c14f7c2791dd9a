/*
 * Serializable pair of businessId and userId, each given a default when decoded input leaves it
 * out.
 */
package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCreditBalanceRequest(
    val businessId: String = "",
    val userId: String = "",
)
