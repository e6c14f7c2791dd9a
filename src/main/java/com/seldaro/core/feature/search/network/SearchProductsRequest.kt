/*
 * Holds the body of a product search call: a business id plus optional query, filters, sort,
 * paging and narrowing limits.
 */
package com.seldaro.core.feature.search.network

import com.seldaro.core.feature.search.model.SearchFilter
import kotlinx.serialization.Serializable

/**
 * Only businessId has no default, so passing it alone asks for page 1 with 20 results.
 */
@Serializable
data class SearchProductsRequest(
    val businessId: String,
    val query: String = "",
    val entityType: String = "PRODUCT",
    val filters: List<SearchFilter> = emptyList(),
    val sortBy: String = "RELEVANCE",
    val page: Int = 1,
    val limit: Int = 20,
    val priceMin: Double = 0.0,
    val priceMax: Double = 0.0,
    val categoryIds: List<String> = emptyList(),
    val brandIds: List<String> = emptyList(),
    val inStockOnly: Boolean = false,
    val onSaleOnly: Boolean = false,
    val rating: Double = 0.0
)
