/*
 * Serializable nearby-search reply carrying a numeric status, a message and a NearByUser list as
 * payload; each default fills in a field missing from decoded input.
 */
package com.seldaro.core.feature.nearby.network

import com.seldaro.core.feature.nearby.model.NearByUser
import kotlinx.serialization.Serializable

@Serializable
data class SearchNearByResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: List<NearByUser> = emptyList()
)
