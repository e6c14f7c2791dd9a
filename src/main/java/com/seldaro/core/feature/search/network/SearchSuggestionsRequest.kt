/*
 * Serializable search-suggestions request; only businessId is required, while query, entityType
 * ("PRODUCT") and limit (10) take their defaults when omitted.
 */
package com.seldaro.core.feature.search.network

import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestionsRequest(
    val businessId: String,
    val query:      String = "",
    val entityType: String = "PRODUCT",
    val limit:      Int    = 10
)
