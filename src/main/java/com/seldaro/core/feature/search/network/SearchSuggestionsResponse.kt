/*
 * Serializable search-suggestions reply; fields absent from the input decode to empty strings or a
 * null payload.
 */
package com.seldaro.core.feature.search.network

import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestionsResponse(
    val status: String = "",
    val message: String = "",
    val payload: SearchSuggestionsPayload? = null
)
