/*
 * Decoded reply with a list-of-strings payload; missing keys fall back to empty values.
 */
package com.seldaro.core.feature.search.network

import kotlinx.serialization.Serializable

@Serializable
data class PopularSearchesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<String> = emptyList(),
)
