/*
 * Bundles one search request's text, paging, sort order, filters and price, stock, sale and rating
 * limits into a single serializable value.
 */
package com.seldaro.core.feature.search.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class SearchQuery(
    val businessId: String = "",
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
