/*
 * Serializable ratings query; any field left unset defaults to empty ids, page 1 and limit 20.
 */
package com.seldaro.core.feature.rating.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRatingRequest(
    val businessId: String = "",
    val userId: String = "",
    val page: Int = 1,
    val limit: Int = 20,
)
