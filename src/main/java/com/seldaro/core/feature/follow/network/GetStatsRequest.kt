/*
 * Serializable request body naming a business and a user, each defaulting to an empty string.
 */
package com.seldaro.core.feature.follow.network

import kotlinx.serialization.Serializable

@Serializable
data class GetStatsRequest(
    val businessId: String = "",
    val userId: String = ""
)
