/*
 * Serializable reply with a status, a message and a RecentSearch list; every field has a default,
 * so keys missing from the input still decode.
 */
package com.seldaro.core.feature.search.network

import com.seldaro.core.feature.search.model.RecentSearch
import kotlinx.serialization.Serializable

@Serializable
data class RecentSearchesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<RecentSearch> = emptyList(),
)
